/*
 * Asks the state to send a change_email code to the typed new address; only a successful send sets
 * the countdown to 60 and toasts.
 */
package com.galvoro.account.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun sendEmailChangeCode(
    state: AppState,
    newEmail: MutableState<String>,
    newCountdown: MutableIntState,
) {
    runCatching { state.sendCode(newEmail.value, "change_email") }
        .onSuccess {
            newCountdown.intValue = 60
            state.toast("验证码已发送至新邮箱")
        }
}
