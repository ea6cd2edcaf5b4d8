// Stand-in for the miuix UI kit (top.yukonga.miuix.kmp), written only from how this app calls it.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** Background and text colours of a button, for the enabled and the disabled state. */
@Immutable
class ButtonColors(
    val color: Color,
    val disabledColor: Color,
    val textColor: Color,
    val disabledTextColor: Color,
)

object ButtonDefaults {
    /** Filled primary button; pass [color] / [textColor] for e.g. a red "danger" button. */
    @Composable
    fun buttonColorsPrimary(
        color: Color = MiuixTheme.colorScheme.primary,
        textColor: Color = MiuixTheme.colorScheme.onPrimary,
    ): ButtonColors = ButtonColors(
        color = color,
        disabledColor = MiuixTheme.colorScheme.disabledPrimaryButton,
        textColor = textColor,
        disabledTextColor = MiuixTheme.colorScheme.disabledOnPrimaryButton,
    )

    /** Primary colours for a [TextButton]. */
    @Composable
    fun textButtonColorsPrimary(): ButtonColors = buttonColorsPrimary()
}

/** Neutral (grey) colours used when a button is given no colours. */
@Composable
internal fun secondaryButtonColors(): ButtonColors = ButtonColors(
    color = MiuixTheme.colorScheme.secondaryVariant,
    disabledColor = MiuixTheme.colorScheme.disabledSecondaryVariant,
    textColor = MiuixTheme.colorScheme.onSecondaryVariant,
    disabledTextColor = MiuixTheme.colorScheme.disabledOnSecondaryVariant,
)

/**
 * A rounded, filled button. Text and icons inside [content] that have no colour of their own take
 * the colours' text colour, so they stay readable on the button.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = secondaryButtonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier
            .defaultMinSize(minWidth = 58.dp, minHeight = 48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (enabled) colors.color else colors.disabledColor)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(PaddingValues(horizontal = 16.dp, vertical = 12.dp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(
            LocalMiuixContentColor provides if (enabled) colors.textColor else colors.disabledTextColor,
        ) {
            content()
        }
    }
}

/** A [Button] showing just [text]. */
@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = secondaryButtonColors(),
) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled, colors = colors) {
        Text(text, style = MiuixTheme.textStyles.button)
    }
}
