package com.galvoro.account.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.galvoro.account.R
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.theme.MiuixTheme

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
