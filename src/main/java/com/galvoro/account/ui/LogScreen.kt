package com.galvoro.account.ui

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
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.galvoro.account.data.AppLog
import kotlinx.coroutines.delay
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton

/** 日志页的关闭图标。 */
internal val logCloseIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = "关闭",
        modifier = Modifier.size(24.dp),
        tint = MiuixTheme.colorScheme.onBackground,
    )
}

/** 日志页：每秒轮询展示日志，可复制、发送与清空。全屏自绘 + statusBarsPadding。 */
@Composable
fun LogScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // Seeded with a snapshot so the first frame shows entries before the polling loop runs.
    var logs by remember { mutableStateOf(AppLog.snapshot()) }
    // Built once, since Build fields do not change while the process runs. It is shared by the
    // on-screen summary and the exported text.
    val deviceText = remember {
        buildString {
            append("我的沫芮 1.6.2 (14)\n")
            append("设备：${Build.MANUFACTURER} ${Build.MODEL}\n")
            append("系统：Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        }
    }
    // Rebuilt only when logs changes. With no entries the export is the device header followed by
    // two blank lines, with no placeholder text.
    val exportText = remember(logs) { deviceText + "\n\n" + logs.joinToString("\n") }

    // Runs once while the screen is composed and is cancelled when it leaves. delay is where
    // cancellation lands, so the loop needs no exit. It re-reads AppLog every 1000 ms.
    LaunchedEffect(Unit) {
        while (true) {
            // With the default structural equality, assigning an equal snapshot triggers no
            // recomposition, and exportText is not rebuilt.
            logs = AppLog.snapshot()
            delay(1_000)
        }
    }

    // The screen draws edge to edge itself, so it pads for both system bars here.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MiuixTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose, backgroundColor = Color.Transparent) {
                logCloseIcon()
            }
            Spacer(Modifier.weight(1f))
            TextButton(
                text = "复制",
                onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("galvoro-log", exportText))
                    Toast.makeText(context, "日志已复制", Toast.LENGTH_SHORT).show()
                }
            )
            Spacer(Modifier.width(2.dp))
            TextButton(
                text = "发送",
                onClick = {
                    runCatching {
                        // ACTION_SENDTO with a mailto URI offers only apps that handle mailto.
                        // runCatching means a failed startActivity is swallowed, and the tap then
                        // shows nothing.
                        val send = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example")).apply {
                            putExtra(Intent.EXTRA_SUBJECT, "我的沫芮运行日志")
                            putExtra(Intent.EXTRA_TEXT, exportText)
                        }
                        context.startActivity(Intent.createChooser(send, "发送日志"))
                    }
                }
            )
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
        ) {
            Text(
                text = "运行日志",
                color = MiuixTheme.colorScheme.onBackground,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "$deviceText\n共 ${logs.size} 条 · 仅记录接口路径与返回码，不含密码与令牌",
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(12.dp))
            // weight(1f) gives the card all remaining height, so only the log text scrolls while
            // the header and clear button stay put.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                cornerRadius = 16.dp,
                insideMargin = PaddingValues(14.dp),
                colors = CardDefaults.defaultColors()
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        text = if (logs.isEmpty()) "（暂无记录）" else logs.joinToString("\n"),
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 16.sp
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // Clears the store and the local state together, so the list empties at once instead
            // of waiting up to a second for the next poll.
            TextButton(
                text = "清空日志",
                onClick = {
                    AppLog.clear()
                    logs = emptyList()
                    Toast.makeText(context, "已清空", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(10.dp))
        }
    }
}
