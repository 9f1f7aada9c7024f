package uz.clubtime.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import uz.clubtime.domain.model.RentalItem

/** Rental items and how many of each are on the shelf. */
class RentalRepository(items: List<RentalItem>) {
    private val _items = MutableStateFlow(items)

    fun observeItems(): StateFlow<List<RentalItem>> = _items.asStateFlow()

    /** Takes [qty] of the item off the shelf; false when fewer are there. */
    @Synchronized
    fun take(itemId: String, qty: Int): Boolean {
        // An unknown item reads as unavailable.
        val item = _items.value.firstOrNull { it.id == itemId } ?: return false
        // Taking is all or nothing: asking 3 with 2 on the shelf takes none.
        if (item.available < qty) return false
        _items.value = _items.value.map { if (it.id == itemId) it.copy(available = it.available - qty) else it }
        return true
    }

    /**
     * Shares the monitor with take, so a return cannot interleave with a take's check and write.
     */
    @Synchronized
    fun giveBack(itemId: String, qty: Int) {
        // An unknown id changes nothing. The count is not capped at any total, so each line must
        // be given back only once.
        _items.value = _items.value.map { if (it.id == itemId) it.copy(available = it.available + qty) else it }
    }
}
