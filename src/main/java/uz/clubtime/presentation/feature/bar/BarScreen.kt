/*
 * Draws the bar from BarViewModel's state and sends every tap back as a BarEvent; the only state
 * the screen keeps itself is the debt form. The product grid fills the cart. The cart sheet shows
 * its lines, stock flags, total and debt fields, and checks out with a chosen pay method. Shift
 * and subscription messages appear as dialogs when the state asks for them.
 */
package uz.clubtime.presentation.feature.bar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.presentation.components.MessageDialog
import uz.clubtime.presentation.components.SheetDialog
import uz.clubtime.presentation.feature.debts.DebtFields
import uz.clubtime.presentation.feature.debts.DebtForm

/** Products to tap into the cart, and the cart sheet that sells it. */
@Composable
fun BarScreen(vm: BarViewModel, s: Strings) {
    val st by vm.state.collectAsState()
    val onEvent = vm::onEvent
    // Filters by name only, ignoring case, and uses st.query whether or not the search field is
    // open.
    val shown = st.products.filter { it.name.contains(st.query, ignoreCase = true) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton({ onEvent(BarEvent.ToggleSearch) }) { Text(s.search) }
            if (st.searchOpen) OutlinedTextField(st.query, { onEvent(BarEvent.SetQuery(it)) }, singleLine = true)
            Spacer(Modifier.weight(1f))
            // The count sums quantities across lines, so two of one product count as 2.
            Button({ onEvent(BarEvent.ShowCart) }) { Text("${s.cart}: ${st.cart.values.sum()} — ${st.cartTotal.formatMoney()}") }
        }
        LazyVerticalGrid(GridCells.Adaptive(200.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Cards are keyed by product id, so they keep their identity when the filter changes.
            items(shown, key = { it.id }) { p ->
                Card({ onEvent(BarEvent.AddToCart(p)) }, Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(p.name, style = AppTheme.type.bodyStrong)
                        Text(st.categories.firstOrNull { it.id == p.categoryId }?.name.orEmpty(), style = AppTheme.type.caption)
                        Text("${p.sellPrice.formatMoney()} · ${p.stock} ${s.unitPiece}", style = AppTheme.type.mono)
                    }
                }
            }
        }
    }
    if (st.showCart) {
        // The form lives only while the cart sheet is shown, so closing the sheet drops any debt
        // input.
        val debt = remember { DebtForm() }
        SheetDialog(s.cart, s.close, { onEvent(BarEvent.HideCart) }) {
            st.cartLines.forEach { line ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${line.product.name} ×${line.qty}", Modifier.weight(1f))
                    // A flagged product shows its number from cartFlags with the left label, in
                    // the danger colour.
                    st.cartFlags[line.product.id]?.let { Text("$it ${s.left}", color = AppTheme.colors.danger) }
                    TextButton({ onEvent(BarEvent.DecFromCart(line.product.id)) }) { Text("−") }
                    TextButton({ onEvent(BarEvent.AddToCart(line.product)) }) { Text("+") }
                }
            }
            Text("${s.total}: ${st.cartTotal.formatMoney()}", style = AppTheme.type.mono)
            DebtFields(debt, s)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One checkout button per PayMethod entry: cash, card and transfer.
                PayMethod.entries.forEach { method ->
                    Button({ onEvent(BarEvent.Checkout(method, debt.request())) }, enabled = !st.selling) { Text(s.payName(method)) }
                }
                OutlinedButton({ onEvent(BarEvent.ClearCart) }) { Text(s.clear) }
            }
        }
    }
    // Each message dialog closes with its own dismiss event.
    if (st.showShiftBlocked) MessageDialog(s.shiftBlockedText, s.close) { onEvent(BarEvent.DismissShiftBlocked) }
    if (st.showSubExpired) MessageDialog(s.subExpiredText, s.close) { onEvent(BarEvent.DismissSubBlocked) }
}
