/*
 * Parses a tab-separated resource into the club's starting catalog. Blank lines and lines starting
 * with "#" are skipped. Each record's first field names its kind, and the rest are read by
 * position.
 */
package uz.clubtime.data.local

import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.ProductCategory
import uz.clubtime.domain.model.RentalItem
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationType

/** The club's catalog that the repositories start from, read from the tab-separated club file. */
data class ClubData(
    val types: List<StationType>,
    val designs: List<StationDesign>,
    val stations: List<Station>,
    val categories: List<ProductCategory>,
    val products: List<Product>,
    val rentals: List<RentalItem>,
) {
    companion object {
        fun load(resource: String = "/club.tsv"): ClubData {
            // A resource that is not found fails with IllegalStateException.
            val text = ClubData::class.java.getResource(resource)?.readText() ?: error("missing $resource")
            val records = text.lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }
            fun of(kind: String) = records.filter { it[0] == kind }
            return ClubData(
                types = of("type").map {
                    // Columns are id, name, then the STANDARD and VIP prices; a bad number throws
                    // NumberFormatException.
                    StationType(it[1], it[2], mapOf(PlanType.STANDARD to it[3].toLong(), PlanType.VIP to it[4].toLong()))
                },
                designs = of("design").map { StationDesign(it[1], it[2]) },
                stations = of("station").map { Station(it[1], it[2], it[3], it[4].takeIf { p -> p != "-" }, it[5]) },
                categories = of("category").map { ProductCategory(it[1], it[2], it[3]) },
                products = of("product").map { Product(it[1], it[2], it[3], it[4].toLong(), it[5].toLong(), it[6].toInt()) },
                rentals = of("rental").map { RentalItem(it[1], it[2], it[3].toLong(), it[4].toInt()) },
            )
        }
    }
}
