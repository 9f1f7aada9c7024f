package uz.clubtime.domain.model

import kotlinx.datetime.Instant

enum class PayMethod { CASH, CARD, TRANSFER }

enum class PlanType { STANDARD, VIP }

enum class SessionState { FREE, ACTIVE, PAUSED }

enum class CapType { MONEY, TIME }

/** A limit the client set: a sum to spend or a time to stop at, reminded [leadMinutes] ahead. */
data class Cap(val type: CapType, val amount: Long?, val until: Instant?, val leadMinutes: Int)

/**
 * unitPrice is the price charged, which may differ from the product's sellPrice.
 */
data class BarLine(val productId: String, val qty: Int, val unitPrice: Long)

/** Rented items on a session; each item is billed its flat price once per piece. */
data class RentalLine(val id: String, val itemId: String, val name: String, val qty: Int, val price: Long)

/**
 * A FREE station has no session; ACTIVE and PAUSED ones carry one.
 */
data class Station(
    val id: String,
    val name: String,
    val typeId: String,
    val plugDeviceId: String?,
    val designId: String?,
    val state: SessionState = SessionState.FREE,
    val session: Session? = null,
)

/** A running session; its rate is taken from the station type when the session starts. */
data class Session(
    val uid: String,
    val plan: PlanType,
    val hourlyRate: Long,
    val startedAt: Instant,
    val pausedMillis: Long = 0L,
    val pausedAt: Instant? = null,
    val cap: Cap? = null,
    val bar: List<BarLine> = emptyList(),
    val rentals: List<RentalLine> = emptyList(),
    val checkpoints: List<Instant> = emptyList(),
    val discount: Long = 0L,
    val reservationId: String? = null,
) {
    /** Time played up to [now], less the pauses (a running pause counts up to now). */
    fun activeMillis(now: Instant): Long {
        val end = pausedAt ?: now
        // While paused, the end is pausedAt, so time since the pause began is not counted. The
        // result is clamped to 0, so a start set in the future bills nothing.
        return ((end - startedAt).inWholeMilliseconds - pausedMillis).coerceAtLeast(0L)
    }

    /**
     * Truncates: 90 minutes at 20_000 an hour is 5_400_000 × 20_000 / 3_600_000 = 30_000; 59 999
     * ms at 60 an hour gives 0.
     */
    fun timeCost(now: Instant): Long = activeMillis(now) * hourlyRate / 3_600_000L

    fun barTotal(): Long = bar.sumOf { it.qty * it.unitPrice }

    fun rentalTotal(): Long = rentals.sumOf { it.qty * it.price }

    /**
     * Can go negative when the discount exceeds the charges.
     */
    fun total(now: Instant): Long = timeCost(now) + barTotal() + rentalTotal() - discount
}

/**
 * Needs an entry for every plan a station of this type can start with; a missing one throws in
 * rate lookup.
 */
data class StationType(val id: String, val name: String, val hourlyPrice: Map<PlanType, Long>)

/** How a station's card looks. */
data class StationDesign(val id: String, val name: String)

data class Product(
    val id: String,
    val name: String,
    val categoryId: String,
    val sellPrice: Long,
    val cost: Long,
    val stock: Int,
)

data class ProductCategory(val id: String, val name: String, val icon: String)

/**
 * available is the count on the shelf now, not the total owned.
 */
data class RentalItem(val id: String, val name: String, val price: Long, val available: Int)

data class Reservation(
    val id: String,
    val stationId: String,
    val at: Instant,
    val name: String,
    val arrived: Boolean = false,
)

/** A closed session, kept for history and for the overlap check of manual entries. */
data class SessionRecord(
    val uid: String,
    val stationId: String,
    val plan: PlanType,
    val startedAt: Instant,
    val endedAt: Instant,
    val payMethod: PayMethod,
    val discount: Long,
    val total: Long,
)

/** One product line sold, at the bar or on a station; [payMethod] is null for a station's line. */
data class SoldLine(
    val productId: String,
    val qty: Int,
    val unitPrice: Long,
    val unitCost: Long,
    val payMethod: PayMethod?,
    val at: Instant,
)
