/*
 * Handles a sign-in authorization request that arrives by link or Intent. It ends by handing a
 * status back to whoever opened the screen. onCreate pulls the ticket, an opaque state value and
 * the caller's package from the launch Intent, then composes AuthorizeRoot. AuthorizeRoot drives a
 * Phase state machine: wait for boot, log in inline if needed, load the request for the ticket,
 * show consent, then confirm with the server. Each exit path (close, error, done, auto-close)
 * calls the onFinish callback, which reaches leaveToCaller. leaveToCaller sets the activity result
 * at most once and then picks how to return to the caller.
 */
package com.galvoro.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import com.galvoro.account.data.Vault
import com.galvoro.account.ui.AppState
import com.galvoro.account.ui.GalvoroTheme
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.account.data.QrScanInfo
import com.galvoro.account.ui.ImageCache
import com.galvoro.account.ui.MiuixLoading
import com.galvoro.account.ui.PrimaryButton
import com.galvoro.account.ui.RemoteAvatar
import com.galvoro.account.ui.TextFieldBox
import kotlinx.coroutines.delay
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Authorization screen. The ticket is read from the link's "ticket" query
 * parameter, the "ticket" intent extra, or the link's "qr" query parameter.
 * An optional "state" value (query parameter or extra) is passed back to the
 * caller together with the result.
 */
class AuthorizeActivity : ComponentActivity() {
    /**
     * Null when neither the link nor the extras carry one. AuthorizeRoot then fails without a
     * network call. Whatever value is found is echoed back in the result extras.
     */
    private var ticket: String? = null
    /**
     * Returned unchanged as the "state" result extra, or null when neither source provided it.
     */
    private var stateParam: String? = null     // opaque value the caller embeds
    private var callerPackage: String? = null  // package that launched us (Intent flow)
    /**
     * The first leaveToCaller call wins. The Done phase can call it twice, once from its button
     * and once from its timer.
     */
    private var resultSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Vault.init(this)
        enableEdgeToEdge()

        // The screen can be opened through a link (query parameters) or through a
        // plain Intent that only carries extras, so a ticket is not guaranteed.
        val data: Uri? = intent?.data
        // Precedence is query "ticket", then extra "ticket", then query "qr". For example, a link
        // carrying both ticket=A and qr=B uses A.
        ticket = data?.getQueryParameter("ticket")
            ?: intent?.getStringExtra("ticket")
            ?: data?.getQueryParameter("qr")
        // A query parameter wins over an extra of the same name.
        stateParam = data?.getQueryParameter("state")
            ?: intent?.getStringExtra("state")

        // Identify who launched us (for the Intent-return path).
        callerPackage = callingPackage
            ?: launchedFromPackage
            ?: referrer?.takeIf { it.scheme == "android-app" }?.host

        setContent {
            // Remembered so it is created once for this activity's composition. It is separate
            // from the AppState that MainActivity builds.
            val state = remember { AppState(applicationContext) }
            GalvoroTheme(state.themeMode) {
                // Every status AuthorizeRoot produces ("approved", "cancelled", "error") goes
                // through leaveToCaller.
                AuthorizeRoot(state, ticket) { status -> leaveToCaller(status) }
                ToastOverlay(state)
            }
        }
    }

    /**
     * Hand control back to whoever invoked us (only once):
     *  1. If it used startActivityForResult (callingActivity set) → normal finish.
     *  2. Otherwise, if the caller package is known and we are not the task root →
     *     best-effort relaunch of the caller package, then finish.
     *  3. Otherwise close our own task when we are its root, or just finish.
     */
    private fun leaveToCaller(status: String) {
        // Guard against a second delivery. Without it, the Done screen's button plus its timer
        // would set the result and finish twice.
        if (resultSent) return
        resultSent = true
        // Only the exact string "approved" maps to RESULT_OK. "cancelled" and "error" both give
        // RESULT_CANCELED.
        val code = if (status == "approved") Activity.RESULT_OK else Activity.RESULT_CANCELED
        // Set before any finish branch, so all three return paths carry the same status, state and
        // ticket extras.
        setResult(
            code,
            Intent().apply {
                putExtra("status", status)
                putExtra("state", stateParam)
                putExtra("ticket", ticket)
            },
        )

        // callingActivity is non-null only when the activity was started for a result.
        if (callingActivity != null) {
            // startActivityForResult caller regains focus automatically.
            finish()
            return
        }

        val pkg = callerPackage
        // Relaunching the caller must never crash this app, so failures are ignored.
        if (pkg != null && !isTaskRoot) {
            // If the caller has no launch Intent, nothing is relaunched, but the activity still
            // finishes below.
            packageManager.getLaunchIntentForPackage(pkg)?.let { back ->
                back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                runCatching { startActivity(back) }
            }
            finish()
        } else if (isTaskRoot) {
            // Removes the task itself rather than leaving an empty task behind.
            finishAndRemoveTask()
        } else {
            finish()
        }
    }
}

/** 处理一次扫码/授权登录流程。 */
@Composable
fun AuthorizeRoot(state: AppState, ticket: String?, onFinish: (String) -> Unit) {
    // Starts as Loading, so a spinner shows while AppState is still booting.
    var phase by remember { mutableStateOf(Phase.Loading) }
    // Set only by a successful scan. Consent renders it, and Done reads its target name.
    var info by remember { mutableStateOf<QrScanInfo?>(null) }
    var errorText by remember { mutableStateOf("") }

    // Keyed on Unit, so start runs once per composition of this screen.
    LaunchedEffect(Unit) { state.start() }
    BackHandler(enabled = false) {
        if (ticket != null) state.launch { runCatching { state.qrCancel(ticket) } }
        onFinish("cancelled")
    }

    // 已登录时按票据读取登录请求；失败时停留在失败页（带关闭按钮）
    LaunchedEffect(state.booting, state.loggedIn) {
        // Reruns whenever booting or loggedIn changes, and does nothing until booting has
        // finished.
        if (state.booting) return@LaunchedEffect
        // Once a request is loaded or the flow has reached Consent or Done, later login-state
        // changes must not refetch and reset the phase.
        if (info != null || phase == Phase.Consent || phase == Phase.Done) return@LaunchedEffect
        // NeedLogin shows InlineLogin. When a login turns loggedIn true, this effect reruns and
        // goes on to load the request.
        if (!state.loggedIn) { phase = Phase.NeedLogin; return@LaunchedEffect }
        // A null or blank ticket fails right away, with no request sent.
        if (ticket.isNullOrBlank()) { errorText = "缺少票据参数（ticket）"; phase = Phase.Failed; return@LaunchedEffect }
        phase = Phase.Loading
        // Success stores the request and moves to Consent. Failure shows the exception message, or
        // a fallback when the message is null.
        runCatching { state.qrScan(ticket) }
            .onSuccess { info = it; phase = Phase.Consent }
            .onFailure { errorText = it.message ?: "票据无效或已过期"; phase = Phase.Failed }
    }

    Box(Modifier.fillMaxSize().background(MiuixTheme.colorScheme.background)) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
                .verticalScroll(rememberScrollState())
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    "关闭",
                    color = MiuixTheme.colorScheme.onBackground,
                    fontSize = 16.sp,
                    modifier = Modifier.clickable {
                        // The cancel request is fired off and any failure is swallowed. The screen
                        // finishes at once without waiting for it. With no ticket, it only
                        // finishes.
                        if (ticket != null) state.launch { runCatching { state.qrCancel(ticket) } }
                        onFinish("cancelled")
                    }.padding(horizontal = 20.dp, vertical = 16.dp),
                )
                Spacer(Modifier.weight(1f))
            }

            Column(Modifier.padding(horizontal = 24.dp)) {
                when (phase) {
                    Phase.Loading -> LoadingBlock("正在读取登录请求…")
                    Phase.NeedLogin -> {
                        Text("请先登录「我的沫芮」", color = MiuixTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Text("登录后会继续处理这次授权请求。", color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 13.sp)
                        Spacer(Modifier.height(16.dp))
                        InlineLogin(state)
                    }
                    Phase.Consent -> {
                        val p = info
                        // Defensive fallback: Consent is normally entered together with a non-null
                        // info.
                        if (p == null) LoadingBlock("正在读取登录请求…")
                        else ConsentView(
                            info = p,
                            onAllow = {
                                if (ticket != null) {
                                    // Switching to Working before launching replaces the consent
                                    // view with a spinner, so Allow is not shown again while the
                                    // confirm call is pending.
                                    phase = Phase.Working
                                    state.launch {
                                        // Success moves to Done. Failure moves to Failed with the
                                        // exception message or a network-error fallback.
                                        runCatching { state.authorizeAllow(ticket) }
                                            .onSuccess { phase = Phase.Done }
                                            .onFailure { errorText = it.message ?: "确认时出现网络错误"; phase = Phase.Failed }
                                    }
                                }
                            },
                        )
                    }
                    Phase.Working -> LoadingBlock("正在确认…")
                    Phase.Done -> {
                        // Falls back to a generic name if no request info is held.
                        val appName = info?.targetName ?: "该应用"
                        DoneBlock(appName) { onFinish("approved") }
                        // Keyed on Unit, so it runs once when Done enters composition and leaves
                        // after 1400 ms. If the button was tapped first, leaveToCaller's guard
                        // turns this call into a no-op.
                        LaunchedEffect(Unit) { delay(1400); onFinish("approved") }
                    }
                    // Closing from the error page reports "error", which leaveToCaller turns into
                    // RESULT_CANCELED.
                    Phase.Failed -> ErrorBlock(errorText) { onFinish("error") }
                }
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/**
 * Shows the requesting app, the headline summary, the account and the permission list, then the
 * Allow button. The wording depends on whether targetType is "platform".
 */
@Composable
private fun ConsentView(info: QrScanInfo, onAllow: () -> Unit) {
    // Case-insensitive, so "Platform" also matches. Every other target type gets the authorization
    // wording.
    val isPlatform = info.targetType.equals("platform", true)
    // The headline, built only from scopes. The list below comes from permissionItems, which
    // prefers scopeLabels, so the two can differ.
    val permissionSummary = permissionSummary(info)

    Row(verticalAlignment = Alignment.CenterVertically) {
        RemoteIcon(info.targetIcon, 48.dp)
        Spacer(Modifier.width(12.dp))
        Text(info.targetName, color = MiuixTheme.colorScheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text(
            if (isPlatform) "需要登录" else "申请授权登录",
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            fontSize = 14.sp,
        )
    }

    Spacer(Modifier.height(20.dp))
    Text(
        "你的$permissionSummary",
        color = MiuixTheme.colorScheme.onBackground,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 36.sp,
    )
    Spacer(Modifier.height(10.dp))
    Text(
        if (isPlatform) "使用以下 Galvoro 账号登录" else "使用以下 Galvoro 账号授权",
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        fontSize = 13.sp,
    )
    Spacer(Modifier.height(8.dp))
    AccountRow(info)

    Spacer(Modifier.height(18.dp))
    Text(
        if (isPlatform) "该应用将获得以下信息" else "该应用申请以下权限",
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        fontSize = 13.sp,
    )
    Spacer(Modifier.height(6.dp))
    Card(
        Modifier.fillMaxWidth(),
        cornerRadius = 16.dp,
        insideMargin = PaddingValues(vertical = 4.dp),
        colors = CardDefaults.defaultColors(),
    ) {
        permissionItems(info).forEach { item ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(6.dp).clip(RoundedCornerShape(3.dp)).background(MiuixTheme.colorScheme.primary))
                Spacer(Modifier.width(10.dp))
                Text(item, color = MiuixTheme.colorScheme.onSurface, fontSize = 14.sp)
            }
        }
    }

    Spacer(Modifier.height(24.dp))
    PrimaryButton("允许", Modifier.fillMaxWidth(), onClick = onAllow)
    Spacer(Modifier.height(14.dp))
    Text(
        "授权后可随时在「设置 → 安全」里撤销；本次授权不会向该应用暴露你的密码。",
        color = MiuixTheme.colorScheme.onSurfaceVariantActions,
        fontSize = 11.5.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
        lineHeight = 17.sp,
    )
}

/**
 * Falls back to a generic account label when userName is blank.
 */
@Composable
private fun AccountRow(info: QrScanInfo) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        RemoteAvatar(info.userAvatar, size = 46.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(info.userName.ifBlank { "Galvoro 账号" }, color = MiuixTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text("Galvoro 昵称头像", color = MiuixTheme.colorScheme.onSurfaceVariantActions, fontSize = 12.sp)
        }
        Text("✓", color = Color(0xFF34C759), fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Uses scopes only when targetType is "oauth" (any case) and scopes is non-empty; otherwise it
 * returns the fixed phrase. Order is kept and unknown scopes pass through raw. For example,
 * ["avatar", "custom"] gives the avatar label, the separator, then "custom".
 */
private fun permissionSummary(info: QrScanInfo): String {
    if (info.targetType.equals("oauth", true) && info.scopes.isNotEmpty()) {
        val labels = info.scopes.map { scope ->
            when (scope) {
                "avatar" -> "头像"
                "openid" -> "账号标识"
                "profile" -> "昵称"
                "email" -> "邮箱"
                "phone" -> "手机号"
                else -> scope
            }
        }
        return labels.joinToString("、")
    }
    return "Galvoro 账号资料"
}

/**
 * Priority is server-provided scopeLabels as-is, then scopes mapped to longer labels, then a fixed
 * default. For example, ["openid"] gives one item, the account-ID label.
 */
private fun permissionItems(info: QrScanInfo): List<String> {
    if (info.scopeLabels.isNotEmpty()) return info.scopeLabels
    if (info.scopes.isNotEmpty()) {
        return info.scopes.map { scope ->
            when (scope) {
                "avatar" -> "头像"
                "openid" -> "账号标识（账号 ID）"
                "profile" -> "昵称等基本资料"
                "email" -> "邮箱"
                "phone" -> "手机号"
                else -> scope
            }
        }
    }
    // Default when the request lists neither labels nor scopes.
    return listOf("账号标识（账号 ID）", "昵称", "头像", "邮箱")
}

@Composable
private fun LoadingBlock(text: String) {
    Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        MiuixLoading(size = 26.dp)
        Spacer(Modifier.height(14.dp))
        Text(text, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 13.sp)
    }
}

/**
 * onClose does the same as the auto-close timer in AuthorizeRoot.
 */
@Composable
private fun DoneBlock(appName: String, onClose: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(64.dp).clip(RoundedCornerShape(32.dp)).background(Color(0xFF34C759)), contentAlignment = Alignment.Center) {
            Text("✓", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        Text("已确认登录", color = MiuixTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("可以返回「$appName」了", color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        TextButton(text = "返回应用", onClick = onClose)
    }
}

@Composable
private fun ErrorBlock(message: String, onClose: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("无法完成登录", color = MiuixTheme.colorScheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(message, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 19.sp)
        Spacer(Modifier.height(20.dp))
        PrimaryButton("关闭", Modifier.fillMaxWidth(), onClick = onClose)
    }
}

@Composable
private fun InlineLogin(state: AppState) {
    // Seeded from lastAccount only on first composition. The password always starts empty.
    var account by remember { mutableStateOf(state.lastAccount) }
    var password by remember { mutableStateOf("") }
    Card(Modifier.fillMaxWidth(), cornerRadius = 16.dp, insideMargin = PaddingValues(14.dp), colors = CardDefaults.defaultColors()) {
        TextFieldBox(value = account, onValueChange = { account = it }, label = "邮箱 / 用户名")
        Spacer(Modifier.height(10.dp))
        TextFieldBox(value = password, onValueChange = { password = it }, label = "密码", isPassword = true)
    }
    Spacer(Modifier.height(14.dp))
    // Only logs in when both fields are non-blank; otherwise it shows a toast.
    PrimaryButton("登录", Modifier.fillMaxWidth()) { if (account.isNotBlank() && password.isNotBlank()) state.login(account, password) else state.toast("请输入账号和密码") }
}

/** 远程图标（targetIcon），经 ImageCache 加载；无图时显示 "M"。 */
@Composable
fun RemoteIcon(url: String?, size: Dp) {
    // Keyed on url, so a new url restarts loading. A null or blank url skips the load and keeps
    // the fallback letter.
    val bitmap = produceState<Bitmap?>(initialValue = null, url) { value = if (url.isNullOrBlank()) null else ImageCache.load(url) }
    // The corner radius scales with size. At 48 dp it is 48 × 0.28 = 13.44 dp, and the fallback
    // letter gets 48 × 0.45 = 21.6 sp.
    Box(Modifier.size(size).clip(RoundedCornerShape(size * 0.28f)).background(MiuixTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) {
        val b = bitmap.value
        if (b != null) Image(bitmap = b.asImageBitmap(), contentDescription = null, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
        else Text("M", color = MiuixTheme.colorScheme.primary, fontSize = (size.value * 0.45f).sp, fontWeight = FontWeight.Bold)
    }
}
