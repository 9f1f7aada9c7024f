/*
 * Renders one row of the bar report inside a lazy list. The row pairs a product with one price
 * slice of its sales. It shows the product name and the slice revenue on top, then a thin divider,
 * then four label/value lines: quantity, sale price, per-unit cost and signed profit. The rows,
 * palette and strings are fixed when the object is built, and invoke is then called once per list
 * item with that item's position.
 */
package uz.clubtime.presentation.feature.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney

/**
 * Holds the data for every row, so one instance can serve the whole list and each call picks its
 * pair by position.
 */
internal class BarReportRowContent(
    private val rows: List<Pair<ProductRank, PriceSlice>>,
    private val colors: AppColorPalette,
    private val strings: Strings
) {
    /**
     * The index must lie within rows, or the lookup throws; it is meant to be the lazy list's item
     * index.
     */
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
                    // p supplies the product name, and sl supplies all the figures shown.
                    val (p, sl) = rows[index]
                    Column(
                        Modifier.fillMaxWidth().padding(start = 14.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.surface)
                            .border(1.dp, colors.hairline1, RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Top row: name + revenue for this slice
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // weight(1f) gives the name all the width the revenue leaves free, and
                            // maxLines keeps it to a single line.
                            Text(
                                p.name,
                                Modifier.weight(1f),
                                color = colors.text,
                                maxLines = 1,
                                style = AppTheme.type.bodyStrong
                            )
                            // The revenue is capped at 140dp wide, so a long amount cannot push
                            // the name out of the row.
                            ShrinkToFitText(
                                formatMoney(sl.amount),
                                AppTheme.type.mono.copy(
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                                colors.text,
                                modifier = Modifier.widthIn(max = 140.dp)
                            )
                        }
                        // Divider between name row and stats grid
                        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.hairline1))
                        // Info grid: qty, sale price, cost, profit
                        val cost = if (sl.qty > 0) sl.cost / sl.qty else 0L
                        SliceInfoRow(strings.qtyLabel, "${sl.qty} ${strings.unitPiece}", colors.text)
                        SliceInfoRow(strings.sellPriceLabel, formatMoney(sl.unitPrice), colors.text)
                        // The cost shown is per unit: the slice's total cost is divided by its
                        // quantity as whole numbers. For example, cost 1000 and qty 3 gives 333,
                        // and qty 0 gives 0 instead of a division by zero.
                        SliceInfoRow(strings.cost, formatMoney(cost), colors.text2)
                        // A plus sign is added for zero or positive profit, so 500 is shown as "+"
                        // before the formatted 500.
                        SliceInfoRow(
                            strings.profit,
                            (if (sl.profit >= 0) "+" else "") + formatMoney(sl.profit),
                            colors.free
                        )
                    }
    }
}
