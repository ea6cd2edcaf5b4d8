package com.galvoro.account.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.galvoro.account.R
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.theme.MiuixTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField

/** 编辑器页的取消 / 确定图标。 */
internal val editorCloseIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = "取消",
        modifier = Modifier.size(24.dp),
        tint = MiuixTheme.colorScheme.onBackground,
    )
}

/**
 * Confirm icon for the editor, drawn at 26dp, 2dp larger than the cancel icon, and tinted with the
 * primary colour rather than onBackground.
 */
internal val editorCheckIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_check),
        contentDescription = "确定",
        modifier = Modifier.size(26.dp),
        tint = MiuixTheme.colorScheme.primary,
    )
}

@Composable
fun EditorScreen(state: AppState, target: EditTarget, onClose: () -> Unit) {
    when (target) {
        EditTarget.Nickname -> NicknameEditorPage(state, onClose)
        EditTarget.Email -> EmailEditorPage(state, onClose)
        EditTarget.Password -> PasswordEditorPage(state, onClose)
    }
}

@Composable
private fun EditorPage(
    title: String,
    onClose: () -> Unit,
    onConfirm: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val keyboard = LocalSoftwareKeyboardController.current
    // imePadding on the outer column shrinks the scrollable body while the keyboard is open, so
    // lower fields can still be scrolled into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, backgroundColor = Color.Transparent) {
                editorCloseIcon()
            }
            Spacer(Modifier.weight(1f))
            // The confirm button appears only when onConfirm is given. Without it the header shows
            // just the back button.
            if (onConfirm != null) {
                // The keyboard is hidden before onConfirm runs, so a toast or a page close does
                // not happen behind an open keyboard.
                IconButton(
                    onClick = {
                        keyboard?.hide()
                        onConfirm()
                    },
                    backgroundColor = Color.Transparent,
                ) {
                    editorCheckIcon()
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = title,
                color = MiuixTheme.colorScheme.onBackground,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(20.dp))
            content()
            Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
private fun NicknameEditorPage(state: AppState, onClose: () -> Unit) {
    // remember takes the nickname once, on first composition. A later change to state.profile does
    // not reset what the user has typed.
    var value by remember { mutableStateOf(state.profile?.user?.nickname.orEmpty()) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    LaunchedEffect(Unit) {
        delay(300)
        // requestFocus can throw when the requester is not yet attached to a laid-out node.
        // runCatching keeps that from crashing the effect, so the field simply stays unfocused.
        // The 300 ms delay gives the page time to compose first.
        runCatching { focusRequester.requestFocus() }
        keyboard?.show()
    }
    EditorPage(
        title = "修改昵称",
        onClose = onClose,
        onConfirm = {
            if (value.isBlank()) state.toast("昵称不能为空") else state.updateNickname(value) { onClose() }
        },
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            cornerRadius = 16.dp,
            insideMargin = PaddingValues(14.dp),
            colors = CardDefaults.defaultColors(),
        ) {
            TextField(
                value = value,
                onValueChange = { if (it.length <= 24) value = it },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                label = "昵称",
                useLabelAsPlaceholder = true,
                singleLine = true,
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "昵称会显示在账号中心、扫码确认页等所有使用 Acme 账号的地方，最多 24 个字符。",
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }
}

@Composable
private fun EmailEditorPage(state: AppState, onClose: () -> Unit) {
    // This is not remembered, so it is read again on each recomposition and follows profile
    // updates.
    val oldEmail = state.profile?.user?.email.orEmpty()
    var oldCode by remember { mutableStateOf("") }
    val newEmailState = remember { mutableStateOf("") }
    var newEmail by newEmailState
    var newCode by remember { mutableStateOf("") }
    // A countdown of 0 means sending is allowed. A send sets it to 60, and the effect below lowers
    // it by 1 each second back to 0, which re-enables the button.
    val oldCountdownState = remember { mutableIntStateOf(0) }
    val newCountdownState = remember { mutableIntStateOf(0) }
    var oldCountdown by oldCountdownState
    var newCountdown by newCountdownState
    // This scope is cancelled when the page leaves composition, so a send still in flight stops if
    // the user closes the page.
    val scope = rememberCoroutineScope()
    // Each tick changes the key, which relaunches the effect for the next second.
    LaunchedEffect(oldCountdown) {
        if (oldCountdown > 0) { delay(1000); oldCountdown-- }
    }
    // This works the same way as the old-email countdown. The two timers run independently.
    LaunchedEffect(newCountdown) {
        if (newCountdown > 0) { delay(1000); newCountdown-- }
    }
    EditorPage(
        title = "更换邮箱",
        onClose = onClose,
        onConfirm = {
            when {
                // The checks run in order and only the first failure is toasted. The old code is
                // checked before the new address, and the new address before its code. The "@"
                // test only checks that the character is present.
                oldCode.length != 6 -> state.toast("请输入旧邮箱验证码")
                !newEmail.contains("@") -> state.toast("请输入正确的新邮箱")
                newCode.length != 6 -> state.toast("请输入新邮箱验证码")
                else -> state.changeEmail(oldCode, newEmail, newCode) { onClose() }
            }
        },
    ) {
        Text("当前邮箱：$oldEmail", color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            cornerRadius = 16.dp,
            insideMargin = PaddingValues(14.dp),
            colors = CardDefaults.defaultColors(),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    TextFieldBox(
                        value = oldCode,
                        onValueChange = { oldCode = it.filter(Char::isDigit).take(6) },
                        label = "旧邮箱验证码",
                        keyboardType = KeyboardType.Number,
                    )
                }
                Spacer(Modifier.width(8.dp))
                TextButton(
                    text = if (oldCountdown > 0) "${oldCountdown}s" else "发送",
                    onClick = {
                        // A successful send starts the 60-second countdown.
                        scope.launch { sendEmailVerifyCode(state, oldEmail, oldCountdownState) }
                    },
                    enabled = oldCountdown == 0,
                    colors = ButtonDefaults.textButtonColorsPrimary(),
                )
            }
            Spacer(Modifier.height(10.dp))
            TextFieldBox(newEmail, { newEmail = it }, "新邮箱地址", keyboardType = KeyboardType.Email)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    TextFieldBox(newCode, { newCode = it.filter(Char::isDigit).take(6) }, "新邮箱验证码", keyboardType = KeyboardType.Number)
                }
                Spacer(Modifier.width(8.dp))
                // A code is only requested once the new address contains "@". Otherwise the user
                // gets a toast and no coroutine is launched.
                TextButton(
                    text = if (newCountdown > 0) "${newCountdown}s" else "发送",
                    onClick = {
                        if (!newEmail.contains("@")) {
                            state.toast("请先填写新邮箱")
                        } else {
                            scope.launch { sendEmailChangeCode(state, newEmailState, newCountdownState) }
                        }
                    },
                    enabled = newCountdown == 0,
                    colors = ButtonDefaults.textButtonColorsPrimary(),
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "需要同时验证旧邮箱与新邮箱，验证码 5 分钟内有效。",
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }
}

@Composable
private fun PasswordEditorPage(state: AppState, onClose: () -> Unit) {
    // With no loaded profile this is empty, and the code request and reset would both use an empty
    // address.
    val email = state.profile?.user?.email.orEmpty()
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val countdownState = remember { mutableIntStateOf(0) }
    var countdown by countdownState
    val scope = rememberCoroutineScope()
    LaunchedEffect(countdown) {
        if (countdown > 0) { delay(1000); countdown-- }
    }
    EditorPage(
        title = "修改密码",
        onClose = onClose,
        onConfirm = {
            when {
                code.length != 6 -> state.toast("请输入 6 位验证码")
                // The range is inclusive: 8 and 20 characters are both accepted.
                newPassword.length !in 8..20 -> state.toast("密码长度需为 8-20 位")
                newPassword != confirm -> state.toast("两次输入的密码不一致")
                else -> state.resetPassword(email, code, newPassword) { onClose() }
            }
        },
    ) {
        Text("验证码将发送到 $email", color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            cornerRadius = 16.dp,
            insideMargin = PaddingValues(14.dp),
            colors = CardDefaults.defaultColors(),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    TextFieldBox(code, { code = it.filter(Char::isDigit).take(6) }, "邮箱验证码", keyboardType = KeyboardType.Number)
                }
                Spacer(Modifier.width(8.dp))
                TextButton(
                    text = if (countdown > 0) "${countdown}s" else "发送",
                    onClick = {
                        scope.launch { sendPasswordResetCode(state, email, countdownState) }
                    },
                    enabled = countdown == 0,
                    colors = ButtonDefaults.textButtonColorsPrimary(),
                )
            }
            Spacer(Modifier.height(10.dp))
            TextFieldBox(newPassword, { newPassword = it }, "新密码", isPassword = true)
            Spacer(Modifier.height(10.dp))
            TextFieldBox(confirm, { confirm = it }, "确认新密码", isPassword = true)
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "密码需 8-20 位，且同时包含大小写字母与数字。",
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }
}
