package com.galvoro.account.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.account.R
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.NavigationBar
import top.yukonga.miuix.kmp.basic.NavigationBarItem
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun MainFlow(state: AppState) {
    var tab by remember { mutableIntStateOf(0) }
    var editTarget by remember { mutableStateOf<EditTarget?>(null) }
    // 记住最后一次的编辑目标，编辑页退出动画期间仍可显示
    var lastTarget by remember { mutableStateOf(EditTarget.Nickname) }
    var showLogs by remember { mutableStateOf(false) }

    val current = editTarget
    // SideEffect runs only after a composition is applied, so lastTarget trails editTarget by one
    // recomposition. Once editTarget returns to null, lastTarget keeps the last real value, and
    // the editor can still render while it slides out.
    SideEffect {
        if (current != null) lastTarget = current
    }
    // The back press closes the topmost layer first. The log overlay is drawn after the editor, so
    // it sits on top of it. With nothing open and tab 0 selected, the handler is disabled and back
    // goes to the system.
    BackHandler(enabled = current != null || showLogs || tab != 0) {
        when {
            showLogs -> showLogs = false
            current != null -> editTarget = null
            tab != 0 -> tab = 0
        }
    }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    NavigationBarItem(
                        selected = tab == 0,
                        onClick = { tab = 0 },
                        icon = ImageVector.vectorResource(R.drawable.ic_person),
                        label = "账号"
                    )
                    NavigationBarItem(
                        selected = tab == 1,
                        onClick = { tab = 1; state.loadSecurity() },
                        icon = ImageVector.vectorResource(R.drawable.ic_shield),
                        label = "安全"
                    )
                    NavigationBarItem(
                        selected = tab == 2,
                        onClick = { tab = 2 },
                        icon = ImageVector.vectorResource(R.drawable.ic_scan),
                        label = "扫码"
                    )
                    NavigationBarItem(
                        selected = tab == 3,
                        onClick = { tab = 3 },
                        icon = ImageVector.vectorResource(R.drawable.ic_settings),
                        label = "设置"
                    )
                }
            }
        ) { padding ->
            AnimatedContent(
                targetState = tab,
                transitionSpec = { tabTransition(initialState, targetState) },
                label = "tabs"
            ) { index ->
                Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                    // Any index other than 0, 1 or 2 falls through to the settings screen.
                    when (index) {
                        0 -> AccountScreen(state, onEdit = { editTarget = it })
                        1 -> SecurityScreen(state)
                        2 -> ScanScreen(state)
                        else -> SettingsScreen(state, onOpenLogs = { showLogs = true })
                    }
                }
            }
        }

        // These overlays are drawn after the Scaffold in the same Box, so they cover the tabs and
        // the bottom bar. They slide in from a third of the width: at 1080 px wide, they start 360
        // px to the right.
        AnimatedVisibility(
            visible = current != null,
            modifier = Modifier.fillMaxSize(),
            enter = slideInHorizontally(tween(300)) { it / 3 } + fadeIn(tween(220)),
            exit = slideOutHorizontally(tween(240)) { it / 3 } + fadeOut(tween(180))
        ) {
            ScrimBox {
                // Receives lastTarget rather than editTarget, because editTarget is already null
                // during the exit animation.
                EditorScreen(state, lastTarget) { editTarget = null }
            }
        }

        AnimatedVisibility(
            visible = showLogs,
            modifier = Modifier.fillMaxSize(),
            enter = slideInHorizontally(tween(300)) { it / 3 } + fadeIn(tween(220)),
            exit = slideOutHorizontally(tween(240)) { it / 3 } + fadeOut(tween(180))
        ) {
            ScrimBox {
                LogScreen { showLogs = false }
            }
        }
    }
}

/**
 * Forward means moving to a higher tab index. The incoming page enters from a tenth of the width
 * on that side, and the outgoing page leaves by a twelfth toward the other side. At 1080 px wide,
 * a page enters from +108 px and the old one exits to -90 px.
 */
private fun tabTransition(initial: Int, target: Int): ContentTransform {
    val forward = target > initial
    return (slideInHorizontally(tween(260)) { if (forward) it / 10 else -it / 10 } + fadeIn(tween(200))) togetherWith
        (slideOutHorizontally(tween(220)) { if (forward) -it / 12 else it / 12 } + fadeOut(tween(160)))
}

/** 全屏不透明底板，拦截点击以免穿透到下层页面 */
@Composable
fun ScrimBox(content: @Composable () -> Unit) {
    // Setting indication to null means no ripple is drawn. The empty click handler consumes taps
    // so they never reach the page underneath.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MiuixTheme.colorScheme.background)
            .clickable(interactionSource = interaction, indication = null) {}
    ) {
        content()
    }
}

@Composable
private fun PageHeader(title: String, subtitle: String? = null, trailing: (@Composable () -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 18.dp, end = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = MiuixTheme.colorScheme.onBackground)
            if (subtitle != null) {
                Text(subtitle, fontSize = 13.sp, color = MiuixTheme.colorScheme.onBackgroundVariant)
            }
        }
        // Omitted when no trailing content is given, so the title column takes the full width.
        trailing?.invoke()
    }
}

@Composable
fun AccountScreen(state: AppState, onEdit: (EditTarget) -> Unit) {
    val context = LocalContext.current
    val profile = state.profile
    val user = profile?.user
    // GetContent delivers null when the user cancels, so nothing is launched then. The block's
    // final string is the value given back to state.launch.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) state.launch {
            // If the resolver reports no type or no name, a PNG type and the name "avatar.png" are
            // used instead.
            val mime = context.contentResolver.getType(uri) ?: "image/png"
            val name = queryFileName(context, uri) ?: "avatar.png"
            // The whole file is read into memory before uploading.
            val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            state.api.uploadAvatar(state.accessToken, bytes, FileData(mime, name, bytes))
            "头像已更换"
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHeader(
            title = "账号",
            subtitle = "账号资料与会话",
            trailing = {
                IconButton(onClick = { state.refreshProfile() }, enabled = !state.busy) {
                    Icon(painterResource(R.drawable.ic_refresh), contentDescription = null)
                }
            }
        )

        // 个人卡片
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            cornerRadius = 20.dp,
            insideMargin = PaddingValues(16.dp),
            colors = CardDefaults.defaultColors()
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(contentAlignment = Alignment.BottomEnd) {
                    // The 22 dp badge has an 11 dp corner radius, half its size, so it is drawn as
                    // a circle over the bottom-end corner.
                    RemoteAvatar(user?.avatar, 64.dp)
                    Box(
                        modifier = Modifier
                            .size(22.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(MiuixTheme.colorScheme.primary)
                            .clickable { picker.launch("image/*") },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_camera),
                            contentDescription = "更换头像",
                            modifier = Modifier.size(13.dp),
                            tint = Color.White
                        )
                    }
                }
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // While the profile has not loaded, user is null and placeholders are shown.
                    Text(user?.displayName ?: "未加载", fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = MiuixTheme.colorScheme.onSurface, maxLines = 1)
                    Spacer(Modifier.height(2.dp))
                    Text("@${user?.userName ?: "-"}", fontSize = 13.sp, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Pill("Acme 账号", MiuixTheme.colorScheme.primary)
                    }
                }
            }
        }

        SectionCard("账号信息") {
            RowItem(
                title = "昵称",
                value = user?.nickname ?: "-",
                icon = R.drawable.ic_edit,
                arrow = true,
                onClick = { onEdit(EditTarget.Nickname) }
            )
            DividerLine()
            RowItem(
                title = "邮箱",
                value = user?.email ?: "未绑定",
                icon = R.drawable.ic_mail,
                arrow = true,
                onClick = { onEdit(EditTarget.Email) }
            )
            DividerLine()
            RowItem(
                title = "用户名",
                value = user?.userName ?: "-",
                icon = R.drawable.ic_copy,
                onClick = {
                    copyToClipboard(context, user?.userName ?: "")
                    state.toast("用户名已复制")
                }
            )
            DividerLine()
            RowItem(
                title = "修改密码",
                value = "通过邮箱验证码重置",
                icon = R.drawable.ic_key,
                arrow = true,
                onClick = { onEdit(EditTarget.Password) }
            )
        }

        SectionCard("当前会话") {
            val sess = profile?.session
            RowItem(title = "设备", value = sess?.device ?: "-", icon = R.drawable.ic_devices)
            DividerLine()
            // A blank location shows "未知". A missing session shows "-".
            RowItem(title = "登录地点", value = sess?.location?.ifBlank { "未知" } ?: "-", icon = R.drawable.ic_globe)
            DividerLine()
            RowItem(title = "登录时间", value = sess?.time ?: "-", icon = R.drawable.ic_info)
            DividerLine()
            RowItem(title = "有效期至", value = sess?.expiresAt ?: "-", icon = R.drawable.ic_key)
        }
        Spacer(Modifier.height(28.dp))
    }
}

@Composable
fun SettingsScreen(state: AppState, onOpenLogs: () -> Unit = {}) {
    val context = LocalContext.current
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    var tapCount by remember { mutableIntStateOf(0) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHeader("设置", "外观、账号与关于")

        SectionCard("外观") {
            val themes = listOf("跟随系统", "浅色", "深色")
            // Indexes must match the order of the themes list and the mapping in
            // onSelectedIndexChange. Any unrecognised themeMode shows as "跟随系统" (index 0).
            val selected = when (state.themeMode) {
                "light" -> 1
                "dark" -> 2
                else -> 0
            }
            OverlayDropdownPreference(
                items = themes,
                selectedIndex = selected,
                title = "主题",
                summary = "跟随系统时随手机的深色模式自动切换",
                icon = {
                    Icon(
                        ImageVector.vectorResource(R.drawable.ic_theme),
                        contentDescription = null,
                        tint = MiuixTheme.colorScheme.onSurface
                    )
                },
                onSelectedIndexChange = { index ->
                    state.setTheme(
                        when (index) {
                            // The inverse of the mapping above. Any other index is stored as
                            // "system".
                            1 -> "light"
                            2 -> "dark"
                            else -> "system"
                        }
                    )
                }
            )
        }

        SectionCard("账号") {
            RowItem(
                title = "退出登录",
                value = "结束当前设备上的会话",
                icon = R.drawable.ic_logout,
                titleColor = MiuixTheme.colorScheme.error,
                iconTint = MiuixTheme.colorScheme.error,
                onClick = { confirmLogout = true }
            )
            DividerLine()
            RowItem(
                title = "清除本地数据",
                value = "删除本机保存的令牌与缓存",
                icon = R.drawable.ic_delete,
                onClick = { confirmClear = true }
            )
        }

        SectionCard("服务") {
            RowItem(
                title = "账号中心",
                value = "https://passport.acme.example",
                icon = R.drawable.ic_globe,
                arrow = true,
                onClick = {
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://passport.acme.example")))
                    }
                }
            )
            DividerLine()
            RowItem(
                title = "开发者文档",
                value = "docs.acme.example",
                icon = R.drawable.ic_info,
                arrow = true,
                onClick = {
                    runCatching {
                        // As above, a failed launch is swallowed by runCatching.
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://docs.acme.example/en/c/developer-services/acme-account-integration/standalone-api/intro")
                            )
                        )
                    }
                }
            )
        }

        SectionCard("关于") {
            RowItem(
                title = "我的艾可",
                value = "版本 1.6.2（14）",
                icon = R.drawable.ic_person,
                onClick = {
                    tapCount++
                    if (tapCount >= 10) {
                        tapCount = 0
                        onOpenLogs()
                    } else if (tapCount >= 6) {
                        state.toast("再点击 ${10 - tapCount} 次打开运行日志")
                    }
                }
            )
        }

        Spacer(Modifier.height(26.dp))
        Text(
            "界面基于 compose-miuix-ui / miuix 构建",
            modifier = Modifier.fillMaxWidth(),
            fontSize = 11.sp,
            color = MiuixTheme.colorScheme.onSurfaceVariantActions,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(28.dp))
    }

    // The flag is cleared before the action runs, so the dialog is dismissed whatever logout does
    // next.
    if (confirmLogout) {
        ConfirmDialog(
            title = "退出登录",
            message = "退出后需要重新输入账号密码登录，确定继续？",
            confirmText = "退出",
            danger = true,
            onCancel = { confirmLogout = false },
            onConfirm = {
                confirmLogout = false
                state.logout()
            }
        )
    }
    // Cleared before wipeLocal for the same reason as the logout dialog.
    if (confirmClear) {
        ConfirmDialog(
            title = "清除本地数据",
            message = "将删除本机保存的登录令牌、主题等设置，不会影响账号本身。",
            confirmText = "清除",
            danger = true,
            onCancel = { confirmClear = false },
            onConfirm = {
                confirmClear = false
                state.wipeLocal()
            }
        )
    }
}

@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String = "确定",
    danger: Boolean = false,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    // ConfirmDialog is composed only while the caller's flag is set, so it passes true here.
    // Dismissing it goes through onCancel.
    AppDialog(true, title, message, onCancel) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            TextButton(text = "取消", onClick = onCancel, modifier = Modifier.weight(1f))
            Button(
                onClick = onConfirm,
                modifier = Modifier.weight(1f),
                colors = if (danger) ButtonDefaults.buttonColorsPrimary(
                    color = MiuixTheme.colorScheme.error,
                    textColor = MiuixTheme.colorScheme.onError
                ) else ButtonDefaults.buttonColorsPrimary()
            ) {
                Text(confirmText, color = MiuixTheme.colorScheme.onPrimary)
            }
        }
    }
}

fun copyToClipboard(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // "acme" is only the clip's label. The copied content is text.
    cm.setPrimaryClip(ClipData.newPlainText("acme", text))
}

/** 读取 Uri 的原始文件名，读不到交由调用方兜底 */
private fun queryFileName(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
    }
}.getOrNull()
