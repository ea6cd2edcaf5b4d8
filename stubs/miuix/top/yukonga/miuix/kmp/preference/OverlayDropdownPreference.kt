// Stand-in for the miuix UI kit (top.yukonga.miuix.kmp), written only from how this app calls it.
package top.yukonga.miuix.kmp.preference

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * A settings row with [title], optional [summary] and the currently selected item. Clicking the
 * row unfolds the [items] right below it; clicking one reports its index through
 * [onSelectedIndexChange] and folds the list again.
 */
@Composable
fun OverlayDropdownPreference(
    items: List<String>,
    selectedIndex: Int,
    title: String,
    summary: String? = null,
    icon: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    onSelectedIndexChange: (Int) -> Unit,
) {
    val colors = MiuixTheme.colorScheme
    var expanded by remember { mutableStateOf(false) }
    Column(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.DropdownList) { expanded = !expanded }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Box(contentAlignment = Alignment.Center) { icon() }
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(title, color = colors.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                if (summary != null) {
                    Text(summary, color = colors.onSurfaceVariantSummary, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
            // While the list is open the selected item appears only in the list, so each item
            // text is on screen once.
            if (!expanded) {
                val current = items.getOrNull(selectedIndex)
                if (current != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(current, color = colors.onSurfaceVariantActions, fontSize = 14.sp, maxLines = 1)
                }
            }
            Spacer(Modifier.width(6.dp))
            val arrow = colors.onSurfaceVariantActions
            Canvas(Modifier.size(10.dp)) {
                val w = size.width
                val h = size.height
                val top = if (expanded) h * 0.7f else h * 0.3f
                val bottom = if (expanded) h * 0.3f else h * 0.7f
                val stroke = 1.5.dp.toPx()
                drawLine(arrow, Offset(0f, top), Offset(w / 2f, bottom), stroke, StrokeCap.Round)
                drawLine(arrow, Offset(w / 2f, bottom), Offset(w, top), stroke, StrokeCap.Round)
            }
        }
        // In this stub the items unfold inline, inside this column, and push everything below them
        // down. The miuix dropdown preference instead shows its items in a popup list drawn over
        // the other content.
        if (expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.surfaceContainerHigh),
            ) {
                items.forEachIndexed { index, item ->
                    val isSelected = index == selectedIndex
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = isSelected,
                                role = Role.RadioButton,
                                onClick = {
                                    expanded = false
                                    onSelectedIndexChange(index)
                                },
                            )
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            item,
                            modifier = Modifier.weight(1f),
                            color = if (isSelected) colors.primary else colors.onSurface,
                            fontSize = 15.sp,
                            fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}
