package com.galvoro.account.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.galvoro.account.R
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.theme.MiuixTheme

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
