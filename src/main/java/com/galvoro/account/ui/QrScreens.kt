package com.galvoro.account.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.IconButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.account.R
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 二维码页的返回图标（使用默认着色）。 */
internal val qrBackIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_arrow_back),
        contentDescription = "返回",
        modifier = Modifier.size(22.dp),
    )
}

/** 二维码页提示卡片的内容。 */
internal val qrHintText: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "在另一台设备上打开「我的沫芮」→ 扫码，扫描此二维码并确认后，本机即可登录。二维码 120 秒内有效。",
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

/** 扫码登录本机：展示二维码，轮询状态，对方确认后完成登录。 */
@Composable
fun QrLoginScreen(state: AppState, onBack: () -> Unit) {
    val dark = isAppDark(LocalThemeMode.current)
    val failed = remember { mutableStateOf(false) }
    val statusText = remember { mutableStateOf("正在获取二维码…") }
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val ticket = remember { mutableStateOf<String?>(null) }
    val secondsLeft = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val refresh: suspend () -> Unit = {
        qrLoginRefresh(state, dark, failed, statusText, bitmap, ticket, secondsLeft, ::refreshQrLogin)
    }

    LaunchedEffect(Unit) { refresh() }
    // Counts the ticket's lifetime down; reaching 0 marks it expired.
    LaunchedEffect(ticket.value, failed.value) {
        if (ticket.value == null || failed.value) return@LaunchedEffect
        while (secondsLeft.intValue > 0) { delay(1000); secondsLeft.intValue-- }
        failed.value = true; statusText.value = "二维码已过期，点击刷新"
    }
    // Polls the ticket about every 2 s until it is ready, cancelled or expired.
    LaunchedEffect(ticket.value, failed.value) {
        val t = ticket.value ?: return@LaunchedEffect
        if (failed.value) return@LaunchedEffect
        while (true) {
            delay(2000)
            val s = state.qrStatus(t) ?: continue
            when {
                s.ready -> {
                    statusText.value = "已确认，正在登录…"
                    runCatching { state.qrComplete(t) }
                        .onFailure { failed.value = true; statusText.value = "登录失败，点击刷新" }
                    return@LaunchedEffect
                }
                s.status == "cancelled" || s.status == "expired" -> {
                    failed.value = true
                    statusText.value = if (s.status == "cancelled") "已取消，点击刷新" else "二维码已过期，点击刷新"
                    return@LaunchedEffect
                }
                s.scanned -> statusText.value = "已扫码，请在另一台设备上确认"
                else -> statusText.value = "请使用另一台已登录的设备扫码"
            }
        }
    }

    Column(
        Modifier.fillMaxSize().background(MiuixTheme.colorScheme.background).statusBarsPadding().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, backgroundColor = Color.Transparent) { qrBackIcon() }
            Text("扫码登录", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = MiuixTheme.colorScheme.onBackground)
        }
        Spacer(Modifier.height(24.dp))
        Box(
            Modifier
                .size(240.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(MiuixTheme.colorScheme.secondaryContainer)
                .clickable(enabled = failed.value) { scope.launch { refresh() } },
            contentAlignment = Alignment.Center
        ) {
            val b = bitmap.value
            when {
                failed.value -> Text("点击刷新", fontSize = 15.sp, color = MiuixTheme.colorScheme.primary)
                b != null -> Image(b.asImageBitmap(), contentDescription = "登录二维码", modifier = Modifier.size(224.dp))
                else -> MiuixLoading(size = 28.dp)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(statusText.value, fontSize = 15.sp, color = MiuixTheme.colorScheme.onBackground)
        if (!failed.value && ticket.value != null) {
            Text("${secondsLeft.intValue} 秒后过期", fontSize = 12.sp, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
        }
        Spacer(Modifier.height(20.dp))
        Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp), cornerRadius = 16.dp, insideMargin = PaddingValues(14.dp), content = qrHintText)
    }
}

/** 取一张新票据并画出二维码；失败时进入可点击刷新的失败态。 */
private suspend fun refreshQrLogin(
    state: AppState,
    dark: Boolean,
    failed: MutableState<Boolean>,
    statusText: MutableState<String>,
    bitmap: MutableState<Bitmap?>,
    ticket: MutableState<String?>,
    secondsLeft: MutableIntState,
) {
    failed.value = false
    bitmap.value = null
    ticket.value = null
    statusText.value = "正在获取二维码…"
    try {
        val t = state.qrStart()
        bitmap.value = QrTools.encode(t.ticket, dark = dark)
        secondsLeft.intValue = t.expiresIn
        ticket.value = t.ticket
        statusText.value = "请使用另一台已登录的设备扫码"
    } catch (e: Throwable) {
        failed.value = true
        statusText.value = "获取二维码失败，点击重试"
    }
}
