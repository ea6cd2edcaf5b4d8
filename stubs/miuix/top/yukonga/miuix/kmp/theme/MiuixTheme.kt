// Stand-in for the miuix UI kit (top.yukonga.miuix.kmp), written only from how this app calls it.
package top.yukonga.miuix.kmp.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text styles of the theme; the app reads only [button]. */
@Immutable
class TextStyles(
    val button: TextStyle,
)

internal val LocalColors = compositionLocalOf { lightColorScheme() }

internal val LocalTextStyles = staticCompositionLocalOf {
    TextStyles(button = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium))
}

/** Provides [colors] to everything composed inside [content]. */
@Composable
fun MiuixTheme(
    colors: Colors = lightColorScheme(),
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalColors provides colors, content = content)
}

object MiuixTheme {
    val colorScheme: Colors
        @Composable
        @ReadOnlyComposable
        get() = LocalColors.current

    val textStyles: TextStyles
        @Composable
        @ReadOnlyComposable
        get() = LocalTextStyles.current
}
