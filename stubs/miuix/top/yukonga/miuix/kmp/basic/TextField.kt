// Stand-in for the miuix UI kit (top.yukonga.miuix.kmp), written only from how this app calls it.
@file:Suppress("DEPRECATION") // BasicTextField(String) is the overload that takes a VisualTransformation.

package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * A rounded text field. [label] is shown as a placeholder while [value] is empty; with
 * [useLabelAsPlaceholder] false it also stays as a small caption above typed text.
 */
@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    useLabelAsPlaceholder: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    val colors = MiuixTheme.colorScheme
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = TextStyle(color = colors.onSurface, fontSize = 16.sp),
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(colors.primary),
        decorationBox = { innerTextField ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.secondaryContainer)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                if (!useLabelAsPlaceholder && label.isNotEmpty() && value.isNotEmpty()) {
                    Text(label, color = colors.onSurfaceVariantSummary, fontSize = 11.sp, maxLines = 1)
                }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                    if (label.isNotEmpty() && value.isEmpty()) {
                        Text(label, color = colors.onSurfaceVariantSummary, fontSize = 16.sp, maxLines = 1)
                    }
                    innerTextField()
                }
            }
        },
    )
}
