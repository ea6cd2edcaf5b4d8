/*
 * Builds the Compose sign-in area. AuthFlow holds which page is showing and swaps between the
 * login, register, password-reset and QR-login screens with a directional slide. Every screen
 * reports back only through callbacks that set that page. The login, register and reset screens
 * keep their input in local remembered state and check it on the client, then either show a toast
 * or hand the input to AppState through login, register or resetPassword. AuthScaffold,
 * BrandHeader, TextFieldBox and PrimaryButton are the shared layout pieces these screens are built
 * from, and the register and reset screens share one resend-countdown pattern.
 */
package com.galvoro.account.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.*
import androidx.compose.animation.core.tween
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.account.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun AuthFlow(state: AppState) {
    // The page lives only in this composable's remembered state, so it starts at Login again
    // whenever AuthFlow leaves and re-enters composition.
    var page by remember { mutableStateOf(AuthPage.Login) }
    // On any page but Login, system back returns to Login. On Login the handler is disabled, so
    // back passes on to whatever handles it next.
    BackHandler(enabled = page != AuthPage.Login) { page = AuthPage.Login }

    // Direction follows the AuthPage declaration order: a target with an equal or higher ordinal
    // enters from the right, and a lower one enters from the left. In a 1080 px wide container, a
    // forward move slides the new page in from 180 px (it / 6) while the old one drifts 135 px
    // left (-it / 8). The old page also fades out faster (160 ms) than the new one fades in (220
    // ms).
    AnimatedContent(
        targetState = page,
        transitionSpec = {
            val forward = targetState.ordinal >= initialState.ordinal
            if (forward) {
                (slideInHorizontally(tween(280)) { it / 6 } + fadeIn(tween(220))) togetherWith
                        (slideOutHorizontally(tween(240)) { -it / 8 } + fadeOut(tween(160)))
            } else {
                (slideInHorizontally(tween(280)) { -it / 6 } + fadeIn(tween(220))) togetherWith
                        (slideOutHorizontally(tween(240)) { it / 8 } + fadeOut(tween(160)))
            }
        },
        label = "auth"
    ) { current ->
        when (current) {
            // Each branch is composed for its own page, so the remembered fields inside a screen
            // are dropped once it has animated out. Returning to Register or Reset therefore shows
            // empty inputs.
            AuthPage.Login -> LoginScreen(
                state,
                onRegister = { page = AuthPage.Register },
                onReset = { page = AuthPage.Reset },
                onQrLogin = { page = AuthPage.QrLogin },
            )

            // Each sub-page gets the same onBack, which only sets the page. The reset screen also
            // calls it from the callback it gives resetPassword.
            AuthPage.Register -> RegisterScreen(state, onBack = { page = AuthPage.Login })
            AuthPage.Reset -> ResetScreen(state, onBack = { page = AuthPage.Login })
            AuthPage.QrLogin -> QrLoginScreen(state, onBack = { page = AuthPage.Login })
        }
    }
}

@Composable
fun BrandHeader(compact: Boolean = false) {
    // compact shrinks the sizes together: the white rounded tile goes from 84 to 64 dp, the logo
    // inside it from 66 to 50 dp, and the title from 26 to 22 sp. The subtitle stays at 13 sp.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(if (compact) 64.dp else 84.dp)
                .clip(RoundedCornerShape(if (compact) 18.dp else 22.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null, so accessibility services treat the logo as decorative
            // and read only the title text below it.
            Image(
                painter = painterResource(R.drawable.logo_galvoro),
                contentDescription = null,
                modifier = Modifier.size(if (compact) 50.dp else 66.dp)
            )
        }
        Spacer(Modifier.height(if (compact) 10.dp else 14.dp))
        Text(
            "我的沫芮",
            fontSize = if (compact) 22.sp else 26.sp,
            fontWeight = FontWeight.Bold,
            color = MiuixTheme.colorScheme.onBackground
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Galvoro 账号中心",
            fontSize = 13.sp,
            color = MiuixTheme.colorScheme.onBackgroundVariant
        )
    }
}

@Composable
fun AuthScaffold(
    title: String? = null,
    onBack: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The top bar appears only when onBack is given. LoginScreen passes none, so it has no bar and
    // no back arrow, and a null title shows as an empty string.
    Scaffold(
        topBar = {
            if (onBack != null) {
                SmallTopAppBar(
                    title = title ?: "",
                    navigationIcon = {
                        IconButton(onClick = onBack) { authBackIcon() }
                    }
                )
            }
        }
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The scaffold padding and imePadding are applied before verticalScroll, so the
            // scrolling viewport ends above the open keyboard. The 20/12 dp padding applied after
            // the scroll lies inside the scrolled content.
            content()
            // This trailing gap keeps the last control clear of the bottom edge when the content
            // is scrolled to its end.
            Spacer(Modifier.height(32.dp))
        }
    }
}

@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Every submit button gets the same primary colours and the theme's button text style through
    // this wrapper; enabled is passed straight through.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColorsPrimary()
    ) {
        Text(text, style = MiuixTheme.textStyles.button)
    }
}

@Composable
fun LoginScreen(
    state: AppState,
    onRegister: () -> Unit,
    onReset: () -> Unit,
    onQrLogin: () -> Unit,
) {
    // The account field is seeded once from state.lastAccount. Because remember has no key, a
    // later change to lastAccount does not overwrite what the user has typed.
    var account by remember { mutableStateOf(state.lastAccount) }
    var password by remember { mutableStateOf("") }
    val kb = LocalSoftwareKeyboardController.current

    AuthScaffold {
        Spacer(Modifier.height(44.dp))
        BrandHeader()
        Spacer(Modifier.height(26.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            cornerRadius = 18.dp,
            insideMargin = PaddingValues(14.dp)
        ) {
            TextFieldBox(account, { account = it }, "邮箱 / 用户名", KeyboardType.Email)
            Spacer(Modifier.height(10.dp))
            TextFieldBox(password, { password = it }, "密码", isPassword = true)
        }

        Spacer(Modifier.height(16.dp))
        PrimaryButton("登 录", Modifier.fillMaxWidth()) {
            // The keyboard is hidden on every press, before validation and whether or not it
            // fails.
            kb?.hide()
            // Only blankness is checked here, and any further check on the account format is left
            // to state.login.
            if (account.isBlank() || password.isBlank()) state.toast("请输入账号和密码")
            else state.login(account, password)
        }

        Spacer(Modifier.height(4.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton("注册账号", onClick = onRegister)
            TextButton("忘记密码", onClick = onReset)
            TextButton("扫码登录", onClick = onQrLogin)
        }

        Spacer(Modifier.height(24.dp))
        Text(
            "使用 Galvoro 账号登录\n登录后可在本机管理设备与授权",
            fontSize = 12.sp,
            color = MiuixTheme.colorScheme.onSurfaceVariantActions,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
    }
}

@Composable
fun RegisterScreen(state: AppState, onBack: () -> Unit) {
    // email and countdown are kept as State holders as well as delegated vars. This lets the same
    // holders be passed to sendRegisterCode, which can read the address and start the countdown
    // from outside this composable.
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val countdownState = remember { mutableIntStateOf(0) }
    var countdown by countdownState
    val scope = rememberCoroutineScope()

    // Ticks the resend countdown down once per second.
    LaunchedEffect(countdown) {
        // The effect is keyed on countdown, so each decrement restarts it: setting 60 gives 59 a
        // second later, then 58, and so on down to 0, where the body does nothing and the chain
        // stops. Leaving the screen cancels the pending delay.
        if (countdown > 0) {
            delay(1000)
            countdown--
        }
    }

    AuthScaffold("注册账号", onBack = onBack) {
        Spacer(Modifier.height(6.dp))
        BrandHeader(compact = true)
        Spacer(Modifier.height(20.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            cornerRadius = 18.dp,
            insideMargin = PaddingValues(14.dp)
        ) {
            TextFieldBox(email, { email = it }, "邮箱地址", KeyboardType.Email)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    // Input is filtered before it is stored. Pasting 12a34-5678 keeps the digits
                    // 12345678, and take(6) then stores 123456, so the field never holds more than
                    // six digits.
                    TextFieldBox(
                        code, { code = it.filter(Char::isDigit).take(6) },
                        "邮箱验证码", KeyboardType.Number
                    )
                }
                Spacer(Modifier.width(8.dp))
                // While counting, the button is disabled and shows the seconds left, for example
                // 42s, and the countdown == 0 check in onClick repeats that guard. The email check
                // here is only that the address is non-blank and contains @.
                TextButton(
                    text = if (countdown > 0) "${countdown}s" else "发送",
                    enabled = countdown == 0,
                    onClick = {
                        if (email.isBlank() || !email.contains("@")) state.toast("请先填写正确的邮箱")
                        // The toast and the 60-second countdown run only once the code is sent; a
                        // refused send shows the server's message instead.
                        else if (countdown == 0) scope.launch { sendRegisterCode(state, emailState, countdownState) }
                    },
                    colors = ButtonDefaults.textButtonColorsPrimary()
                )
            }
            Spacer(Modifier.height(10.dp))
            TextFieldBox(password, { password = it }, "密码", isPassword = true)
            Spacer(Modifier.height(10.dp))
            TextFieldBox(confirm, { confirm = it }, "确认密码", isPassword = true)
        }

        Spacer(Modifier.height(10.dp))
        Text(
            "密码需 8-20 位，且同时包含大小写字母与数字",
            modifier = Modifier.fillMaxWidth(),
            fontSize = 12.sp,
            color = MiuixTheme.colorScheme.onSurfaceVariantActions
        )
        Spacer(Modifier.height(16.dp))
        PrimaryButton("注 册", Modifier.fillMaxWidth()) {
            // The checks run top to bottom and only the first failing one is toasted. For example,
            // a valid email with a 5-digit code reports the code, even if the two passwords also
            // differ.
            when {
                email.isBlank() || !email.contains("@") -> state.toast("请输入正确的邮箱")
                code.length != 6 -> state.toast("请输入 6 位验证码")
                // Only the length is enforced here: 7 or 21 characters fail, while 8 and 20 pass.
                password.length !in 8..20 -> state.toast("密码长度需为 8-20 位")
                password != confirm -> state.toast("两次输入的密码不一致")
                else -> state.register(email, password, code)
            }
        }
        Spacer(Modifier.height(4.dp))
        TextButton("已有账号？返回登录", onClick = onBack)
    }
}

@Composable
fun ResetScreen(state: AppState, onBack: () -> Unit) {
    // This uses the same state layout as RegisterScreen, and the State holders are handed to
    // sendResetCode so it can read the email and set the countdown.
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val countdownState = remember { mutableIntStateOf(0) }
    var countdown by countdownState
    val scope = rememberCoroutineScope()

    // Ticks the resend countdown down once per second.
    LaunchedEffect(countdown) {
        // This is the same self-restarting countdown as on the register screen, and it is
        // cancelled if the screen leaves composition.
        if (countdown > 0) {
            delay(1000)
            countdown--
        }
    }

    AuthScaffold("重置密码", onBack = onBack) {
        Spacer(Modifier.height(8.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                painter = painterResource(R.drawable.ic_key),
                contentDescription = null,
                modifier = Modifier.size(42.dp),
                tint = MiuixTheme.colorScheme.primary
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "通过邮箱验证码重置密码",
                fontSize = 13.sp,
                color = MiuixTheme.colorScheme.onBackgroundVariant
            )
        }
        Spacer(Modifier.height(18.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            cornerRadius = 18.dp,
            insideMargin = PaddingValues(14.dp)
        ) {
            TextFieldBox(email, { email = it }, "绑定邮箱", KeyboardType.Email)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    // As on the register screen, non-digits are dropped and at most six digits are
                    // kept.
                    TextFieldBox(
                        code, { code = it.filter(Char::isDigit).take(6) },
                        "验证码", KeyboardType.Number
                    )
                }
                Spacer(Modifier.width(8.dp))
                TextButton(
                    text = if (countdown > 0) "${countdown}s" else "发送",
                    enabled = countdown == 0,
                    onClick = {
                        if (email.isBlank() || !email.contains("@")) state.toast("请先填写正确的邮箱")
                        // The countdown starts only once the reset_password code is sent.
                        else if (countdown == 0) scope.launch { sendResetCode(state, emailState, countdownState) }
                    },
                    colors = ButtonDefaults.textButtonColorsPrimary()
                )
            }
            Spacer(Modifier.height(10.dp))
            TextFieldBox(password, { password = it }, "新密码", isPassword = true)
            Spacer(Modifier.height(10.dp))
            TextFieldBox(confirm, { confirm = it }, "确认新密码", isPassword = true)
        }

        Spacer(Modifier.height(16.dp))
        PrimaryButton("重置密码", Modifier.fillMaxWidth()) {
            // Email and code share one message, and the first failing check wins. The trailing
            // lambda passed to resetPassword calls onBack, so navigating back to Login happens
            // only when state.resetPassword invokes it.
            when {
                email.isBlank() || code.length != 6 -> state.toast("请填写邮箱和 6 位验证码")
                password.length !in 8..20 -> state.toast("密码长度需为 8-20 位")
                password != confirm -> state.toast("两次输入的密码不一致")
                else -> state.resetPassword(email, code, password) { onBack() }
            }
        }
    }
}

@Composable
fun TextFieldBox(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    singleLine: Boolean = true,
) {
    // isPassword overrides keyboardType: a password field always gets the password keyboard and
    // masked text, whatever keyboardType was passed. useLabelAsPlaceholder shows the label as the
    // hint in an empty field.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = label,
        useLabelAsPlaceholder = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPassword) KeyboardType.Password else keyboardType
        ),
        singleLine = singleLine,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None
    )
}

/** 认证页的返回图标。 */
internal val authBackIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_arrow_back),
        contentDescription = "返回",
        modifier = Modifier.size(22.dp),
        tint = MiuixTheme.colorScheme.onSurface,
    )
}
