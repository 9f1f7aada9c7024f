package uz.clubtime

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.presentation.feature.bar.BarEvent
import uz.clubtime.presentation.feature.debts.DebtRequest
import uz.clubtime.presentation.mvi.UserMessage

class BarTest : ClubTest() {
    private val vm get() = graph.barViewModel
    /**
     * single throws if the id is missing or duplicated, which makes a bad test id fail loudly.
     */
    private fun product(id: String) = vm.state.value.products.single { it.id == id }
    private fun add(id: String, times: Int = 1) = repeat(times) { vm.onEvent(BarEvent.AddToCart(product(id))) }

    @Test
    fun `a cart of two products is sold with a debt and a sale event`() {
        openClub()
        add("cola", 2)
        add("chips")
        assertTrue(graph.pendingSale.pending.value)
        // The debt request's last value, 10_000, is what later appears as the single recorded debt
        // amount.
        vm.onEvent(BarEvent.Checkout(PayMethod.CARD, DebtRequest("998901234567", "Ali", "998901234567", 10_000)))

        // 24 − 2 = 22 cola and 10 − 1 = 9 chips.
        assertEquals(22, product("cola").stock)
        assertEquals(9, product("chips").stock)
        assertEquals(listOf(UserMessage.SOLD), vm.messages.drain())
        assertTrue(vm.state.value.cart.isEmpty())
        assertFalse(graph.pendingSale.pending.value)
        assertEquals(10_000L, graph.debts.debts.value.single().amount)
        // The cloud event lists each product with its count, then the sale total and the pay
        // method.
        assertEquals(listOf("Bar: Coca-Cola 0.5 ×2, Lays ×1 — 31 000 (Karta)"), graph.cloud.events)
    }

    @Test
    fun `adding past the stock warns once and leaves the cart`() {
        openClub()
        // Twelve adds against a stock of 10: the cart stops at 10, and only the first refused add
        // produces a message.
        add("chips", 12)
        assertEquals(mapOf("chips" to 10), vm.state.value.cart)
        assertEquals(listOf(UserMessage.OUT_OF_STOCK), vm.messages.drain())
    }

    @Test
    fun `a sale that finds the stock gone keeps the cart and flags the line`() {
        openClub()
        add("energy", 3)
        // Sells 11 of the 12 energy drinks directly, behind the cart's back. The cart of 3 is then
        // flagged with the 1 still available.
        runBlocking { graph.products.sellDirect(listOf(BarLine("energy", 11, 12_000)), PayMethod.CASH) }
        assertEquals(mapOf("energy" to 1), vm.state.value.cartFlags)
        // The checkout is refused. The cart is kept as it was, stock stays at 1 and the selling
        // flag is cleared.
        vm.onEvent(BarEvent.Checkout(PayMethod.CASH))
        assertEquals(listOf(UserMessage.OUT_OF_STOCK), vm.messages.drain())
        assertEquals(mapOf("energy" to 3), vm.state.value.cart)
        assertEquals(1, product("energy").stock)
        assertFalse(vm.state.value.selling)
    }
}
