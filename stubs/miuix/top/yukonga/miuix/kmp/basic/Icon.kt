// Stand-in for the miuix UI kit (top.yukonga.miuix.kmp), written only from how this app calls it.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp

/** An icon from an [ImageVector], tinted with [tint] (default: the surrounding content colour). */
@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
) {
    Icon(
        painter = rememberVectorPainter(imageVector),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}

/** An icon from a [Painter], tinted with [tint] (default: the surrounding content colour). */
@Composable
fun Icon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
) {
    val color = if (tint.isSpecified) tint else currentContentColor()
    val intrinsic = painter.intrinsicSize
    val hasSize = intrinsic != Size.Unspecified && intrinsic.width.isFinite() && intrinsic.height.isFinite()
    Image(
        painter = painter,
        contentDescription = contentDescription,
        modifier = if (hasSize) modifier else modifier.size(24.dp),
        colorFilter = ColorFilter.tint(color),
    )
}
