/*
 * Shows the bar report built from the product repository's sold lines, products and categories,
 * and recomputes it only when one of those three inputs changes. Each category row can be opened
 * to list its products' price slices below it. Open state is kept per category name in a map that
 * survives recomposition. Two small text helpers for the rows sit alongside the screen.
 */
package uz.clubtime.presentation.feature.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.domain.repository.ProductRepository

/** One line of text that shrinks its font until it fits the width it is given. */
@Composable
fun ShrinkToFitText(text: String, type: TextStyle, color: Color, modifier: Modifier = Modifier) {
    // Keyed on text and style, so a new text starts again from the full size instead of the
    // shrunken one.
    var style by remember(text, type) { mutableStateOf(type) }
    Text(
        text, modifier, color = color, style = style, maxLines = 1, softWrap = false, overflow = TextOverflow.Clip,
        onTextLayout = { if (it.didOverflowWidth && style.fontSize.value > 8f) style = style.copy(fontSize = style.fontSize * 0.9f) },
    )
}

@Composable
fun SliceInfoRow(label: String, value: String, color: Color) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = AppTheme.colors.text2, style = AppTheme.type.caption)
        Text(value, color = color, style = AppTheme.type.mono)
    }
}

/** The bar report: categories ranked by amount, each opening into its products' price slices. */
@Composable
fun ReportsScreen(products: ProductRepository, s: Strings) {
    val sold by products.soldLines.collectAsState()
    val list by products.observeProducts().collectAsState(emptyList())
    val categories by products.observeCategories().collectAsState(emptyList())
    val ranks = remember(sold, list, categories) { barReport(sold, list, categories) }
    // Open state per category name. It survives recomposition but not leaving the screen.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    val colors = AppTheme.colors
    LazyColumn(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (ranks.isEmpty()) item { Text(s.noSales, color = colors.text2) }
        for (cat in ranks) {
            val open = expanded[cat.name] == true
            item { with(BarCategoryRankItem(cat, colors, open, expanded, s)) { invoke() } }
            if (open) {
                // Each slice is paired with its product so a row can show the product beside the
                // slice. Rows follow product rank first, then slice order.
                val rows = cat.products.flatMap { p -> p.slices.map { p to it } }
                val content = BarReportRowContent(rows, colors, s)
                items(rows.size) { index -> content(this, index) }
            }
        }
    }
}
