/*
 * Shows an indeterminate Miuix spinner whose stroke widths grow and shrink with its size.
 */
package com.galvoro.account.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.InfiniteProgressIndicator

@Composable
internal fun MiuixLoading(modifier: Modifier = Modifier, size: Dp = 20.dp) {
    // Stroke widths scale with the indicator size, relative to the 20dp default.
    val scale = size / 20.dp
    // Example: size 40.dp gives scale 2, so both strokes become 4.dp, while the 20.dp default
    // keeps them at 2.dp.
    val innerStroke = 2.dp * scale
    val outerStroke = 2.dp * scale
    InfiniteProgressIndicator(
        modifier = modifier,
        outerSize = size,
        innerStrokeWidth = innerStroke,
        outerStrokeWidth = outerStroke
    )
}
