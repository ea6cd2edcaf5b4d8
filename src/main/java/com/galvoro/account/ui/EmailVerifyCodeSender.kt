/*
 * Sends a verify_email code to the current address; only a successful send sets the countdown to
 * 60 and shows a toast.
 */
package com.galvoro.account.ui

import androidx.compose.runtime.MutableIntState

internal suspend fun sendEmailVerifyCode(
    state: AppState,
    currentEmail: String,
    oldCountdown: MutableIntState,
) {
    runCatching { state.sendCode(currentEmail, "verify_email") }
        .onSuccess {
            oldCountdown.intValue = 60
            state.toast("验证码已发送至旧邮箱")
        }
}
