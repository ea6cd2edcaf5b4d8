/*
 * Confirms the ticket through state and reports by callback. Success sets Done; failure sets the
 * error text (or a fallback) first, then Failed.
 */
package com.galvoro.account

import com.galvoro.account.ui.AppState

internal suspend fun confirmQr(
    state: AppState, ticket: String,
    setPhase: (Phase) -> Unit, setErrorText: (String) -> Unit,
) {
    try {
        state.qrConfirm(ticket)
        setPhase(Phase.Done)
    } catch (e: Throwable) {
        setErrorText(e.message ?: "确认失败")
        setPhase(Phase.Failed)
    }
}
