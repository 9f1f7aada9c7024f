/*
 * Holds the bar screen's immutable UI state, the events the screen sends, and a shared flag that
 * other screens read to know whether a sale is pending. The cart is kept as product ids mapped to
 * quantities. Its lines and total are derived from that map against the current product list each
 * time they are read.
 */
package uz.clubtime.presentation.feature.bar

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.ProductCategory
import uz.clubtime.presentation.feature.debts.DebtRequest

data class CartLine(val product: Product, val qty: Int)

data class BarState(
    val products: List<Product> = emptyList(),
    val categories: List<ProductCategory> = emptyList(),
    val query: String = "",
    val searchOpen: Boolean = false,
    /** Product id to quantity. */
    val cart: Map<String, Int> = emptyMap(),
    /** Product id to the stock left, for cart lines that ask more than that. */
    val cartFlags: Map<String, Int> = emptyMap(),
    val showCart: Boolean = false,
    val selling: Boolean = false,
    val showShiftBlocked: Boolean = false,
    val showSubExpired: Boolean = false,
) {
    /**
     * Rebuilt on every read. A cart id with no matching product in [products] is dropped silently,
     * so it shows no line and adds nothing to [cartTotal].
     */
    val cartLines: List<CartLine>
        get() = cart.mapNotNull { (id, qty) -> products.firstOrNull { it.id == id }?.let { CartLine(it, qty) } }

    /**
     * Example: 2 × 5,000 plus 1 × 3,000 gives 13,000.
     */
    val cartTotal: Long get() = cartLines.sumOf { it.product.sellPrice * it.qty }
}

sealed interface BarEvent {
    data class SetQuery(val query: String) : BarEvent
    data object ToggleSearch : BarEvent
    data object DismissShiftBlocked : BarEvent
    data object DismissSubBlocked : BarEvent
    data class AddToCart(val product: Product) : BarEvent
    data class DecFromCart(val productId: String) : BarEvent
    data object ClearCart : BarEvent
    data object ShowCart : BarEvent
    data object HideCart : BarEvent
    /**
     * A null [debt] means the sale carries no debt.
     */
    data class Checkout(val payMethod: PayMethod, val debt: DebtRequest? = null) : BarEvent
}

/** Whether a bar sale is pending (the cart holds something); the window marks the Bar tab by it. */
class PendingSaleTracker {
    private val _pending = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = _pending.asStateFlow()

    /**
     * Only the last value written counts, and collectors are notified only when the value actually
     * changes.
     */
    fun set(pending: Boolean) {
        _pending.value = pending
    }
}
