/*
 * Feeds barReport four sold lines for two products, then checks the ranking, totals and price
 * slices. Categories are ordered by amount: snacks 3 × 15_000 = 45_000, ahead of drinks at 31_000.
 * Lines with the same unit price merge into one slice, even when their pay methods differ or are
 * null.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.datetime.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.ProductCategory
import uz.clubtime.domain.model.SoldLine

class BarReportTest {
    @Test
    fun `categories rank by amount, products split into price slices with their profit`() {
        val at = Instant.fromEpochSeconds(0)
        val products = listOf(Product("cola", "Cola", "drinks", 8_000, 5_000, 10), Product("chips", "Chips", "snacks", 15_000, 11_000, 10))
        val categories = listOf(ProductCategory("drinks", "Drinks", "drink"), ProductCategory("snacks", "Snacks", "snack"))
        val sold = listOf(
            SoldLine("cola", 2, 8_000, 5_000, PayMethod.CASH, at),
            SoldLine("cola", 1, 7_000, 5_000, null, at),
            SoldLine("cola", 1, 8_000, 5_000, PayMethod.CARD, at),
            SoldLine("chips", 3, 15_000, 11_000, PayMethod.CASH, at),
        )
        val report = barReport(sold, products, categories)
        assertEquals(listOf("Snacks", "Drinks"), report.map { it.name })
        val drinks = report[1]
        // Drinks: 2 + 1 + 1 = 4 units, 16_000 + 7_000 + 8_000 = 31_000, profit 3 × (8_000 − 5_000)
        // + (7_000 − 5_000) = 11_000.
        assertEquals(4, drinks.qty)
        assertEquals(31_000L, drinks.amount)
        assertEquals(11_000L, drinks.profit)
        // The 8_000 slice merges the cash and card lines: 3 units for 24_000, and its last field
        // is 15_000, which is 3 × the 5_000 cost.
        assertEquals(
            listOf(PriceSlice(8_000, 3, 24_000, 15_000), PriceSlice(7_000, 1, 7_000, 5_000)),
            drinks.products.single().slices,
        )
    }
}
