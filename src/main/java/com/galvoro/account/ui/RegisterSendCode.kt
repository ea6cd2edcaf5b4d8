/*
 * Requests a "register" code for email.value. Only on success is countdown set to 60 and a toast
 * shown; failures are swallowed silently.
 */
package com.galvoro.account.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun sendRegisterCode(state: AppState, email: MutableState<String>, countdown: MutableIntState) {
    runCatching {
        state.sendCode(email.value, "register")
    }.onSuccess {
        countdown.intValue = 60
        state.toast("验证码已发送，请查收邮箱")
    }
}
