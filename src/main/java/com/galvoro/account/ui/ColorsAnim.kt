/*
 * Builds a new miuix Colors palette that sits part way between palettes a and b. Every color role
 * passed to the constructor is blended on its own with Compose's Color lerp, using one shared,
 * clamped fraction, so the whole palette moves in step. Nothing is cached or kept between calls:
 * each call allocates a fresh Colors from the two inputs alone. With the fraction at 0f the result
 * takes a's side for every role, and at 1f it takes b's side.
 */
package com.galvoro.account.ui

import androidx.compose.ui.graphics.lerp
import top.yukonga.miuix.kmp.theme.Colors

/**
 * 在两套 [Colors] 之间按 t (0f~1f) 做逐字段插值。
 */
fun lerpColors(a: Colors, b: Colors, t: Float): Colors {
    // Clamping keeps the blend between the two palettes. For example, t = 1.2 is treated as 1f
    // (b's end) and t = -0.3 as 0f (a's end). Without it, each color lerp would receive a fraction
    // outside its normal range.
    val f = t.coerceIn(0f, 1f)
    // Each named argument must pair the same role from a and b, because a mismatched pair would
    // blend unrelated colors. Compose interpolates each pair in Oklab and takes the result's color
    // space from the b side. Alpha is blended linearly: for example, alpha 0.0 in a and 0.4 in b
    // at f = 0.5 gives 0.2.
    return Colors(
        primary = lerp(a.primary, b.primary, f),
        onPrimary = lerp(a.onPrimary, b.onPrimary, f),
        primaryVariant = lerp(a.primaryVariant, b.primaryVariant, f),
        onPrimaryVariant = lerp(a.onPrimaryVariant, b.onPrimaryVariant, f),
        error = lerp(a.error, b.error, f),
        onError = lerp(a.onError, b.onError, f),
        errorContainer = lerp(a.errorContainer, b.errorContainer, f),
        onErrorContainer = lerp(a.onErrorContainer, b.onErrorContainer, f),
        disabledPrimary = lerp(a.disabledPrimary, b.disabledPrimary, f),
        disabledOnPrimary = lerp(a.disabledOnPrimary, b.disabledOnPrimary, f),
        disabledPrimaryButton = lerp(a.disabledPrimaryButton, b.disabledPrimaryButton, f),
        disabledOnPrimaryButton = lerp(a.disabledOnPrimaryButton, b.disabledOnPrimaryButton, f),
        disabledPrimarySlider = lerp(a.disabledPrimarySlider, b.disabledPrimarySlider, f),
        primaryContainer = lerp(a.primaryContainer, b.primaryContainer, f),
        onPrimaryContainer = lerp(a.onPrimaryContainer, b.onPrimaryContainer, f),
        secondary = lerp(a.secondary, b.secondary, f),
        onSecondary = lerp(a.onSecondary, b.onSecondary, f),
        secondaryVariant = lerp(a.secondaryVariant, b.secondaryVariant, f),
        onSecondaryVariant = lerp(a.onSecondaryVariant, b.onSecondaryVariant, f),
        disabledSecondary = lerp(a.disabledSecondary, b.disabledSecondary, f),
        disabledOnSecondary = lerp(a.disabledOnSecondary, b.disabledOnSecondary, f),
        disabledSecondaryVariant = lerp(a.disabledSecondaryVariant, b.disabledSecondaryVariant, f),
        disabledOnSecondaryVariant = lerp(a.disabledOnSecondaryVariant, b.disabledOnSecondaryVariant, f),
        secondaryContainer = lerp(a.secondaryContainer, b.secondaryContainer, f),
        onSecondaryContainer = lerp(a.onSecondaryContainer, b.onSecondaryContainer, f),
        secondaryContainerVariant = lerp(a.secondaryContainerVariant, b.secondaryContainerVariant, f),
        onSecondaryContainerVariant = lerp(a.onSecondaryContainerVariant, b.onSecondaryContainerVariant, f),
        tertiaryContainer = lerp(a.tertiaryContainer, b.tertiaryContainer, f),
        onTertiaryContainer = lerp(a.onTertiaryContainer, b.onTertiaryContainer, f),
        tertiaryContainerVariant = lerp(a.tertiaryContainerVariant, b.tertiaryContainerVariant, f),
        background = lerp(a.background, b.background, f),
        onBackground = lerp(a.onBackground, b.onBackground, f),
        onBackgroundVariant = lerp(a.onBackgroundVariant, b.onBackgroundVariant, f),
        surface = lerp(a.surface, b.surface, f),
        onSurface = lerp(a.onSurface, b.onSurface, f),
        surfaceVariant = lerp(a.surfaceVariant, b.surfaceVariant, f),
        onSurfaceSecondary = lerp(a.onSurfaceSecondary, b.onSurfaceSecondary, f),
        onSurfaceVariantSummary = lerp(a.onSurfaceVariantSummary, b.onSurfaceVariantSummary, f),
        onSurfaceVariantActions = lerp(a.onSurfaceVariantActions, b.onSurfaceVariantActions, f),
        disabledOnSurface = lerp(a.disabledOnSurface, b.disabledOnSurface, f),
        surfaceContainer = lerp(a.surfaceContainer, b.surfaceContainer, f),
        onSurfaceContainer = lerp(a.onSurfaceContainer, b.onSurfaceContainer, f),
        onSurfaceContainerVariant = lerp(a.onSurfaceContainerVariant, b.onSurfaceContainerVariant, f),
        surfaceContainerHigh = lerp(a.surfaceContainerHigh, b.surfaceContainerHigh, f),
        onSurfaceContainerHigh = lerp(a.onSurfaceContainerHigh, b.onSurfaceContainerHigh, f),
        surfaceContainerHighest = lerp(a.surfaceContainerHighest, b.surfaceContainerHighest, f),
        onSurfaceContainerHighest = lerp(a.onSurfaceContainerHighest, b.onSurfaceContainerHighest, f),
        outline = lerp(a.outline, b.outline, f),
        dividerLine = lerp(a.dividerLine, b.dividerLine, f),
        windowDimming = lerp(a.windowDimming, b.windowDimming, f),
        sliderKeyPoint = lerp(a.sliderKeyPoint, b.sliderKeyPoint, f),
        sliderKeyPointForeground = lerp(a.sliderKeyPointForeground, b.sliderKeyPointForeground, f),
        sliderBackground = lerp(a.sliderBackground, b.sliderBackground, f),
    )
}
