package uz.clubtime.domain.usecase

import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Instant
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.CapType
import uz.clubtime.domain.model.Reservation

object CapRules {
    /** A TIME cap moves its end by [addMinutes], a MONEY cap grows by [addAmount]; null when nothing is added. */
    fun extend(cap: Cap, addMinutes: Int, addAmount: Long): Cap? = when (cap.type) {
        // Example: until 20:00 plus 30 gives 20:30. A zero or negative amount gives null, as does
        // a cap missing its field.
        CapType.TIME -> if (addMinutes > 0 && cap.until != null) cap.copy(until = cap.until + addMinutes.minutes) else null
        CapType.MONEY -> if (addAmount > 0 && cap.amount != null) cap.copy(amount = cap.amount + addAmount) else null
    }
}

object ReservationRules {
    /** Each station's next reservation that has not arrived and is not past its grace. */
    fun nextByStation(items: List<Reservation>, now: Instant, graceMin: Int): Map<String, Reservation> =
        items.filter { !it.arrived && it.at + graceMin.minutes >= now }
            .sortedBy { it.at }
            .groupBy { it.stationId }
            .mapValues { it.value.first() }

    /** The station's reservation within [graceMin] of now either way: a walk-in would take its place. */
    fun warningFor(items: List<Reservation>, stationId: String, now: Instant, graceMin: Int): Reservation? =
        items.filter { it.stationId == stationId && !it.arrived }
            .filter { now >= it.at - graceMin.minutes && now <= it.at + graceMin.minutes }
            .minByOrNull { it.at }
}
