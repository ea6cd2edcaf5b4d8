// Stand-in for the miuix UI kit (top.yukonga.miuix.kmp), written only from how this app calls it.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Colour for text and icons that are given no colour of their own. Buttons set it to their text
 * colour; when unset, the theme's onBackground is used.
 */
internal val LocalMiuixContentColor = compositionLocalOf { Color.Unspecified }

@Composable
@ReadOnlyComposable
internal fun currentContentColor(): Color {
    val local = LocalMiuixContentColor.current
    return if (local.isSpecified) local else MiuixTheme.colorScheme.onBackground
}

/**
 * Plain text. Explicit arguments win over [style]; a colour given neither here nor in [style]
 * comes from the surrounding content colour.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    textAlign: TextAlign = TextAlign.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = TextStyle.Default,
) {
    val resolvedColor = when {
        color.isSpecified -> color
        style.color.isSpecified -> style.color
        else -> currentContentColor()
    }
    val merged = TextStyle(fontSize = 16.sp)
        .merge(style)
        .merge(
            TextStyle(
                color = resolvedColor,
                fontSize = fontSize,
                fontWeight = fontWeight,
                fontFamily = fontFamily,
                textAlign = textAlign,
                lineHeight = lineHeight,
            )
        )
    BasicText(
        text = text,
        modifier = modifier,
        style = merged,
        overflow = if (maxLines == Int.MAX_VALUE) TextOverflow.Clip else TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}
