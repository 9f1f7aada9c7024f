/*
 * Turns raw sold lines into a three-level report: category, then product within it, then unit
 * price within the product. Each level's amount is the sum of the price slices beneath it, so the
 * totals agree from top to bottom.
 */
package uz.clubtime.presentation.feature.reports

import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.ProductCategory
import uz.clubtime.domain.model.SoldLine

/** A product's sales at one unit price; [cost] is the total cost of those pieces. */
data class PriceSlice(val unitPrice: Long, val qty: Int, val amount: Long, val cost: Long) {
    val profit: Long get() = amount - cost
}

data class ProductRank(val name: String, val amount: Long, val slices: List<PriceSlice>)

data class BarCategoryRank(
    val name: String,
    val icon: String,
    val qty: Int,
    val amount: Long,
    val profit: Long,
    val products: List<ProductRank>,
)

/** Ranks the categories by the amount sold, each with its products ranked the same way. */
fun barReport(sold: List<SoldLine>, products: List<Product>, categories: List<ProductCategory>): List<BarCategoryRank> {
    val productById = products.associateBy { it.id }
    val categoryById = categories.associateBy { it.id }
    /**
     * Lines whose product is unknown group under a null category key, which later shows as the
     * name "-". Their product names fall back to the raw id.
     */
    return sold.groupBy { productById[it.productId]?.categoryId }.map { (categoryId, lines) ->
        val ranks = lines.groupBy { it.productId }.map { (productId, productLines) ->
            val slices = productLines.groupBy { it.unitPrice }.map { (price, l) ->
                PriceSlice(price, l.sumOf { it.qty }, l.sumOf { it.qty * price }, l.sumOf { it.qty * it.unitCost })
            }.sortedByDescending { it.amount }
            ProductRank(productById[productId]?.name ?: productId, slices.sumOf { it.amount }, slices)
        }.sortedByDescending { it.amount }
        // Category totals come from the flattened slices rather than the product ranks, so qty and
        // profit, which ProductRank does not carry, can be summed as well.
        val slices = ranks.flatMap { it.slices }
        val category = categoryById[categoryId]
        BarCategoryRank(
            name = category?.name ?: "-",
            icon = category?.icon.orEmpty(),
            qty = slices.sumOf { it.qty },
            amount = slices.sumOf { it.amount },
            profit = slices.sumOf { it.profit },
            products = ranks,
        )
    }.sortedByDescending { it.amount }
}
