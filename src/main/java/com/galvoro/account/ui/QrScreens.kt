package com.galvoro.account.ui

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
