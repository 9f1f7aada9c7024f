/*
 * Draws one tappable row of a bar sales report for a single category, showing its icon, name,
 * quantity sold, profit, total amount and an expand/collapse chevron. The class holds the
 * category, palette, strings and the current open flag. Its invoke extension on LazyItemScope
 * emits the row inside a lazy list. A tap writes the inverse of open into the shared expanded map
 * under the category name, and the caller reads that map to pass a new open value on the next
 * recomposition.
 */
package uz.clubtime.presentation.feature.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.presentation.components.categoryAccent
import uz.clubtime.presentation.components.categoryIcon
import uz.clubtime.presentation.components.tint

/**
 * Every field is read-only, so open is fixed for this instance; the row only reflects a change in
 * expanded once a new instance is built with the updated flag.
 */
internal class BarCategoryRankItem(
    private val cat: BarCategoryRank,
    private val colors: AppColorPalette,
    private val open: Boolean,
    private val expanded: SnapshotStateMap<String, Boolean>,
    private val s: Strings,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val ac = categoryAccent(cat.icon, colors)
        // Toggles this category's expanded state
        val onToggle = remember(cat, open) { { expanded[cat.name] = !open } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surface2)
                .clickable(onClick = onToggle)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(tint(ac, 16)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(categoryIcon(cat.icon), contentDescription = null, tint = ac, modifier = Modifier.size(20.dp))
            }
            // weight(1f) gives this column whatever width is left after the fixed-size icon box,
            // the amount and the chevron.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(cat.name, color = colors.text, maxLines = 1, style = AppTheme.type.bodyStrong)
                Text(
                    "${cat.qty} ${s.pieces} ${s.soldWord}",
                    color = colors.text2, maxLines = 1, style = AppTheme.type.caption,
                )
                Text(
                    "${s.profit}: ${if (cat.profit >= 0) "+" else ""}${formatMoney(cat.profit)}",
                    color = colors.free, maxLines = 1, style = AppTheme.type.caption,
                )
            }
            // The 150.dp cap keeps a long amount from squeezing the weighted text column.
            ShrinkToFitText(
                formatMoney(cat.amount),
                type = AppTheme.type.mono.copy(fontWeight = FontWeight.Bold),
                color = colors.free,
                modifier = Modifier.widthIn(max = 150.dp),
            )
            // The chevron follows the open value passed in, not the map itself.
            Icon(
                if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null, tint = colors.muted, modifier = Modifier.size(20.dp),
            )
        }
    }
}
