/*
 * Sends a reset_password code to the given email; only a successful send sets the countdown to 60
 * and toasts.
 */
package com.galvoro.account.ui

import androidx.compose.runtime.MutableIntState

internal suspend fun sendPasswordResetCode(
    state: AppState,
    email: String,
    countdown: MutableIntState,
) {
    runCatching { state.sendCode(email, "reset_password") }
        .onSuccess {
            countdown.intValue = 60
            state.toast("验证码已发送")
        }
}
