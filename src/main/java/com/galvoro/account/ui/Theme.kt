/*
 * Resolves an appearance mode string to dark or light, picks the matching MIUIX color scheme, and
 * animates between schemes when the result changes. GalvoroTheme keeps a start scheme, an end
 * scheme and a progress value; a LaunchedEffect keyed on the target runs a 320 ms tween that
 * drives progress. Each frame passes the mixed scheme to MiuixTheme, and the mode string is
 * exposed to content through LocalThemeMode.
 */
package com.galvoro.account.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

// System 跟「系统外观」走(监听 isSystemInDarkTheme);dark/light 强制。
const val THEME_SYSTEM = "system"
const val THEME_DARK   = "dark"
const val THEME_LIGHT  = "light"

// 最终生效的明暗(三模式折算)。
@Composable
fun isAppDark(mode: String): Boolean = when (mode) {
    THEME_DARK -> true
    THEME_LIGHT -> false
    else -> isSystemInDarkTheme()
}

val LocalThemeMode = staticCompositionLocalOf { THEME_SYSTEM }  // 供读当前模式

/**
 * MIUIX 主题包装。外观模式:
 * - system(默认):跟手机外观走,监听切换。
 * - dark/light:用户强制。
 * 切换时颜色从旧调色板平滑过渡到新调色板。
 */
@Composable
fun GalvoroTheme(mode: String, content: @Composable () -> Unit) {
    val dark = isAppDark(mode)
    // remember(dark) yields a new scheme instance only when darkness flips, which the identity
    // check below depends on.
    val target = remember(dark) { if (dark) darkColorScheme() else lightColorScheme() }
    var from by remember { mutableStateOf(target) }
    var to by remember { mutableStateOf(target) }
    val progress = remember { mutableFloatStateOf(1f) }

    LaunchedEffect(target) {
        // On first composition to already is target, so nothing animates.
        if (to !== target) {
            // If the mode changes mid-transition, for example at progress 0.4, the start becomes
            // the colors shown at that moment, so the new transition does not jump.
            from = lerpColors(from, to, progress.floatValue)
            to = target; progress.floatValue = 0f
            animate(0f, 1f, animationSpec = tween(320)) { v, _ -> progress.floatValue = v }
        }
    }
    val p = progress.floatValue
    // At 1 it uses to directly and skips lerpColors.
    val animated = if (p >= 1f) to else lerpColors(from, to, p)
    MiuixTheme(animated) {
        CompositionLocalProvider(LocalThemeMode provides mode) { content() }
    }
}
