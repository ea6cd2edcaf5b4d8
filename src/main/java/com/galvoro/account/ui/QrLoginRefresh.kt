/*
 * Forwards the QR login screen's refresh to a suspending function supplied by the caller, passing
 * the app state, theme flag and mutable holders in a fixed order.
 */
package com.galvoro.account.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Runs the QR login screen's refresh with its current state holders.
internal suspend fun qrLoginRefresh(
    state: AppState,
    dark: Boolean,
    failed: MutableState<Boolean>,
    statusText: MutableState<String>,
    bitmap: MutableState<Bitmap?>,
    ticket: MutableState<String?>,
    secondsLeft: MutableIntState,
    refresh: suspend (
        AppState,
        Boolean,
        MutableState<Boolean>,
        MutableState<String>,
        MutableState<Bitmap?>,
        MutableState<String?>,
        MutableIntState
    ) -> Unit
) {
    // The holders themselves are passed, not their current values, so writes made inside refresh
    // reach anything reading them.
    refresh(state, dark, failed, statusText, bitmap, ticket, secondsLeft)
}
