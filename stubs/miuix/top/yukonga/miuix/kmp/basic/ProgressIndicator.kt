// Stand-in for the miuix UI kit (top.yukonga.miuix.kmp), written only from how this app calls it.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * An endlessly spinning arc inside a faint ring, [outerSize] across. The ring is drawn
 * [outerStrokeWidth] thick and the arc [innerStrokeWidth] thick.
 */
@Composable
fun InfiniteProgressIndicator(
    modifier: Modifier = Modifier,
    outerSize: Dp = 20.dp,
    innerStrokeWidth: Dp = 2.dp,
    outerStrokeWidth: Dp = 2.dp,
) {
    val color = MiuixTheme.colorScheme.primary
    val angle = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        var start = -1L
        val onFrame = { now: Long ->
            if (start < 0L) start = now
            // One full turn per second.
            angle.floatValue = ((now - start) / 1_000_000L % 1_000L) * 0.36f
        }
        // Under an InfiniteAnimationPolicy (as UI tests install) the loop runs through it, so
        // the endless spin does not keep the test waiting for idle.
        val policy = coroutineContext[InfiniteAnimationPolicy]
        while (true) {
            if (policy == null) withFrameNanos(onFrame)
            else policy.onInfiniteOperation { withFrameNanos(onFrame) }
        }
    }
    Canvas(modifier.size(outerSize)) {
        val ring = outerStrokeWidth.toPx()
        val arc = innerStrokeWidth.toPx()
        val inset = maxOf(ring, arc) / 2f
        val box = Size(size.width - 2f * inset, size.height - 2f * inset)
        drawArc(
            color = color.copy(alpha = 0.2f),
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = box,
            style = Stroke(width = ring),
        )
        rotate(angle.floatValue) {
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = box,
                style = Stroke(width = arc, cap = StrokeCap.Round),
            )
        }
    }
}
