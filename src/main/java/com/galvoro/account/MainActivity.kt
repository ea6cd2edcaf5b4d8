/*
 * Hosts the main app. The activity composes AppRoot, which first shows any crash report saved from
 * a previous run. Otherwise AppRoot picks the splash, sign-in or main flow from AppState's booting
 * and loggedIn flags, with a busy scrim and a toast drawn on top. The toast host clears a message
 * after a delay unless it is replaced. ToastOverlay also lets the authorization screen reuse it.
 * The crash screen lets the report be copied or mailed, and closing it clears the stored report so
 * the normal UI takes over.
 */
package com.galvoro.account

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import com.galvoro.account.data.Vault
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.account.data.CrashReporter
import com.galvoro.account.ui.AppState
import com.galvoro.account.ui.AuthFlow
import com.galvoro.account.ui.MainFlow
import com.galvoro.account.ui.MiuixLoading
import com.galvoro.account.ui.GalvoroTheme
import com.galvoro.account.ui.isAppDark
import kotlinx.coroutines.delay
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.InfiniteProgressIndicator
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Application also initializes the Vault.
        Vault.init(this)
        enableEdgeToEdge()
        setContent {
            // Provide this activity as the navigation event dispatcher owner and host the app.
            CompositionLocalProvider(LocalNavigationEventDispatcherOwner provides this) {
                AppRoot()
            }
        }
    }
}

@Composable
fun AppRoot() {
    val context = LocalContext.current
    // 上次崩溃留下的错误信息（有则优先展示）
    var crash by remember { mutableStateOf(CrashReporter.pending(context)) }
    // Built from the application context and remembered, so one AppState lives for this
    // composition.
    val state = remember { AppState(context.applicationContext) }
    // Runs even while the crash screen is showing, because the early return comes after it.
    LaunchedEffect(Unit) { state.start() }

    val pending = crash
    // While a report is pending, the themed UI below is skipped entirely.
    if (pending != null) {
        // Clears the stored report before dropping the local copy, so the next launch will not
        // show it again.
        CrashScreen(pending, onClose = { CrashReporter.clear(context); crash = null })
        return
    }

    GalvoroTheme(mode = state.themeMode) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MiuixTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart
        ) {
            // booting is checked first, so the sign-in flow does not appear before the login state
            // is known.
            when {
                state.booting -> SplashScreen()
                !state.loggedIn -> AuthFlow(state)
                else -> MainFlow(state)
            }
            // A Box draws later children on top: the busy scrim covers the flows, and the toast
            // sits above the scrim.
            if (state.busy) BusyOverlay()
            ToastOverlay(state)
        }
    }
}

/** 底部 Toast：消息显示 2.6 秒后若未被替换则自动清除 */
@Composable
private fun ToastHost(state: AppState) {
    val message = state.message
    // Keyed on the message, so a new message cancels the old timer. For example, A shown at 0 s
    // and B at 1 s: B clears at 3.6 s, and A's timer never fires.
    LaunchedEffect(message) {
        if (message == null) return@LaunchedEffect
        delay(2600)
        // Clears only if the same text is still showing; a message set in the meantime is kept.
        if (state.message == message) state.message = null
    }
    if (message != null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 24.dp, end = 24.dp, bottom = 108.dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            Card(
                cornerRadius = 14.dp,
                insideMargin = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                colors = CardDefaults.defaultColors(
                    color = Color(if (isAppDark(state.themeMode)) 0xFF2C2C2E else 0xF01F1F1F)
                )
            ) {
                Text(text = message, color = Color.White, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}

/** Miuix 风格的底部 Toast */
@Composable
internal fun ToastOverlay(state: AppState) {
    // Internal entry point, so the authorization screen can show the same toast.
    ToastHost(state)
}

/** 启动中的闪屏：Logo、应用名与加载动画 */
@Composable
private fun SplashScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.logo_galvoro),
                contentDescription = null,
                modifier = Modifier.size(74.dp)
            )
        }
        Spacer(modifier = Modifier.height(18.dp))
        Text(
            text = "我的沫芮",
            color = MiuixTheme.colorScheme.onBackground,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(24.dp))
        MiuixLoading(size = 28.dp)
    }
}

/** 崩溃报告页：展示错误信息，可复制/通过邮件发给开发者 */
@Composable
private fun CrashScreen(report: String, onClose: () -> Unit) {
    val context = LocalContext.current
    var copied by remember { mutableStateOf(false) }
    // 恒用浅色主题
    MiuixTheme(colors = lightColorScheme()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF7F7F7))
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("上次运行崩溃了", color = Color(0xFF111111), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                "下面是错误信息。请点「复制」，把内容发送到 feedback@mail.example，我会据此修复。",
                color = Color(0xFF666666),
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
            Spacer(modifier = Modifier.height(12.dp))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                cornerRadius = 14.dp,
                insideMargin = PaddingValues(14.dp)
            ) {
                Text(
                    text = report,
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    color = Color(0xFF222222),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 16.sp
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Button(
                onClick = {
                    val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("crash", report))
                    copied = true
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColorsPrimary()
            ) {
                Text(
                    text = if (copied) "已复制，请发送到 feedback@mail.example" else "复制错误信息",
                    style = MiuixTheme.textStyles.button
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            TextButton(
                text = "发送邮件到 feedback@mail.example",
                onClick = {
                    runCatching {
                        // SENDTO with a mailto Uri targets mail apps, with the report as the body.
                        // runCatching ignores a failure such as no app handling it.
                        val mail = Intent(
                            Intent.ACTION_SENDTO,
                            Uri.parse("mailto:feedback@mail.example")
                        ).apply {
                            putExtra(Intent.EXTRA_SUBJECT, "我的沫芮崩溃报告")
                            putExtra(Intent.EXTRA_TEXT, report)
                        }
                        context.startActivity(Intent.createChooser(mail, "发送崩溃报告"))
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Runs the AppRoot callback that clears the report and shows the normal UI.
            TextButton(text = "关闭并继续使用", onClick = onClose, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun BusyOverlay() {
    // A translucent full-screen scrim with a centered spinner card, shown while state.busy is
    // true.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.10f)),
        contentAlignment = Alignment.Center
    ) {
        Card(cornerRadius = 18.dp, insideMargin = PaddingValues(24.dp)) {
            Box(modifier = Modifier.size(34.dp, 34.dp), contentAlignment = Alignment.Center) {
                InfiniteProgressIndicator()
            }
        }
    }
}
