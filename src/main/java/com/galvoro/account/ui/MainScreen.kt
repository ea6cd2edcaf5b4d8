package com.galvoro.account.ui

import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import com.galvoro.account.RemoteIcon
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.galvoro.account.R
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.theme.MiuixTheme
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.NavigationBar
import top.yukonga.miuix.kmp.basic.NavigationBarItem
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference

/** 主页的刷新图标。 */
internal val mainRefreshIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_refresh),
        contentDescription = "刷新",
        modifier = Modifier.size(21.dp),
        tint = MiuixTheme.colorScheme.onSurface,
    )
}

/** 主题项的小图标，使用 summary 色。 */
internal val mainThemeIcon: @Composable () -> Unit = {
    AppIcon(R.drawable.ic_theme, tint = MiuixTheme.colorScheme.onSurfaceVariantSummary)
}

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
    // GetContent delivers null when the user cancels, so nothing is uploaded then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadAvatarFromUri(context, uri, state)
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
                THEME_LIGHT -> 1
                THEME_DARK -> 2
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
                            1 -> THEME_LIGHT
                            2 -> THEME_DARK
                            else -> THEME_SYSTEM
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
internal fun queryFileName(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
    }
}.getOrNull()

/** 带标题的分组卡片 */
@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(
        title,
        modifier = Modifier.padding(start = 28.dp, top = 14.dp, bottom = 6.dp),
        fontSize = 13.sp,
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary
    )
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        cornerRadius = 16.dp,
        insideMargin = PaddingValues(vertical = 4.dp),
        colors = CardDefaults.defaultColors(),
        content = content
    )
}

/** 一行设置项：图标、标题、右侧取值与可选箭头；有 onClick 时整行可点 */
@Composable
fun RowItem(
    title: String,
    value: String? = null,
    @DrawableRes icon: Int? = null,
    arrow: Boolean = false,
    titleColor: Color = MiuixTheme.colorScheme.onSurface,
    iconTint: Color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
    onClick: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            AppIcon(icon, iconTint)
            Spacer(Modifier.width(12.dp))
        }
        Text(title, fontSize = 15.sp, color = titleColor)
        Spacer(Modifier.width(12.dp))
        Text(
            value.orEmpty(),
            modifier = Modifier.weight(1f),
            fontSize = 13.sp,
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            textAlign = TextAlign.End,
            maxLines = 2
        )
        if (arrow) Text("  ›", fontSize = 18.sp, color = MiuixTheme.colorScheme.onSurfaceVariantActions)
    }
}

@Composable
fun DividerLine() {
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(0.5.dp).background(MiuixTheme.colorScheme.dividerLine))
}

/** 小标签 */
@Composable
fun Pill(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        fontSize = 11.sp,
        color = color
    )
}

@Composable
fun AppIcon(@DrawableRes res: Int, tint: Color = MiuixTheme.colorScheme.onSurfaceVariantSummary) {
    Icon(painterResource(res), contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
}

/** 圆形远程头像，经 ImageCache 加载；无图时显示首字母 "M"。 */
@Composable
fun RemoteAvatar(avatar: String?, size: Dp) {
    val bitmap = produceState<Bitmap?>(initialValue = null, avatar) { value = if (avatar.isNullOrBlank()) null else ImageCache.load(avatar) }
    Box(Modifier.size(size).clip(CircleShape).background(MiuixTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) {
        val b = bitmap.value
        if (b != null) Image(bitmap = b.asImageBitmap(), contentDescription = "头像", modifier = Modifier.size(size), contentScale = ContentScale.Crop)
        else Text("M", color = MiuixTheme.colorScheme.primary, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold)
    }
}

/** 对话框窗口：标题、副标题与自定义内容 */
@Composable
fun AppDialog(
    showDialog: Boolean,
    title: String,
    subtitle: String? = null,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit
) {
    if (!showDialog) return
    Dialog(onDismissRequest = onDismissRequest) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(MiuixTheme.colorScheme.background)
                .padding(vertical = 18.dp)
        ) {
            Text(
                title,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                color = MiuixTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp),
                    fontSize = 13.sp,
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    textAlign = TextAlign.Center
                )
            }
            content()
        }
    }
}

/** 待确认的操作：确认对话框的文案与确认后要做的事 */
private class PendingAction(val title: String, val message: String, val confirmText: String, val run: () -> Unit)

@Composable
fun SecurityScreen(state: AppState) {
    var pending by remember { mutableStateOf<PendingAction?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHeader(
            title = "安全",
            subtitle = if (state.securityLoading) "正在加载…" else "登录设备、授权应用与登录平台",
            trailing = {
                IconButton(onClick = { state.loadSecurity() }, enabled = !state.securityLoading) { mainRefreshIcon() }
            }
        )

        SectionCard("登录设备") {
            if (state.devices.isEmpty()) EmptyLine("暂无登录设备")
            state.devices.forEachIndexed { index, item ->
                if (index > 0) DividerLine()
                SecurityItem(
                    title = item.device,
                    pills = {
                        if (item.online) Pill("在线", Color(0xFF34C759)) else Pill("已下线", MiuixTheme.colorScheme.onSurfaceVariantSummary)
                        if (item.isCurrent) Pill("当前设备", MiuixTheme.colorScheme.primary)
                    },
                    lines = listOf(
                        item.appName,
                        listOf(item.ip, item.location).filter { it.isNotBlank() }.joinToString(" · "),
                        item.logoutTime?.let { "下线于 $it" } ?: "登录于 ${item.time}"
                    ),
                    action = if (item.online) "下线" else null,
                    onAction = {
                        pending = PendingAction("下线设备", "确定让「${item.device}」下线？", "下线") { state.logoutDevice(item) }
                    }
                )
            }
        }

        SectionCard("授权应用") {
            if (state.grants.isEmpty()) EmptyLine("暂无授权应用")
            state.grants.forEachIndexed { index, item ->
                if (index > 0) DividerLine()
                SecurityItem(
                    title = item.appName,
                    icon = { RemoteIcon(item.appIcon, 36.dp) },
                    lines = listOf(item.scopes.joinToString("、"), item.grantedAt?.let { "授权于 $it" }.orEmpty(), item.description.orEmpty()),
                    action = "撤销",
                    onAction = {
                        pending = PendingAction("撤销授权", "撤销后「${item.appName}」需要重新授权才能使用你的账号。", "撤销") { state.revokeGrant(item) }
                    }
                )
            }
        }

        SectionCard("登录平台") {
            if (state.platforms.isEmpty()) EmptyLine("暂无登录平台")
            state.platforms.forEachIndexed { index, item ->
                if (index > 0) DividerLine()
                SecurityItem(
                    title = item.name,
                    icon = { RemoteIcon(item.icon, 36.dp) },
                    pills = { if (item.isCurrentApp) Pill("当前应用", MiuixTheme.colorScheme.primary) },
                    lines = listOf(
                        item.description,
                        listOf(item.status, "在线会话 ${item.onlineSessions}").filter { it.isNotBlank() }.joinToString(" · "),
                        item.lastLoginAt?.let { "最近登录 $it" }.orEmpty()
                    ),
                    action = if (item.isCurrentApp) null else "退出",
                    onAction = {
                        pending = PendingAction("退出平台", "将结束你在「${item.name}」上的全部会话。", "退出") { state.logoutPlatform(item) }
                    }
                )
            }
        }
        Spacer(Modifier.height(28.dp))
    }

    val action = pending
    if (action != null) {
        ConfirmDialog(
            title = action.title,
            message = action.message,
            confirmText = action.confirmText,
            danger = true,
            onCancel = { pending = null },
            onConfirm = { pending = null; action.run() }
        )
    }
}

@Composable
private fun EmptyLine(text: String) {
    Text(text, modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp), fontSize = 13.sp, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
}

/** 安全页的一项：可选图标、标题与标签、若干说明行、右侧操作按钮 */
@Composable
private fun SecurityItem(
    title: String,
    lines: List<String>,
    icon: (@Composable () -> Unit)? = null,
    pills: @Composable () -> Unit = {},
    action: String? = null,
    onAction: () -> Unit = {}
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            icon()
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = MiuixTheme.colorScheme.onSurface)
                pills()
            }
            lines.filter { it.isNotBlank() }.forEach {
                Text(it, fontSize = 12.sp, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, lineHeight = 17.sp)
            }
        }
        if (action != null) TextButton(text = action, onClick = onAction)
    }
}
