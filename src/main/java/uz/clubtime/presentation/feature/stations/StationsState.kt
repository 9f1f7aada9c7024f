/*
 * Declares the stations screen's model: the immutable StationsState snapshot the screen draws
 * from, the StationsEvent commands the screen sends back, and two small holders for the open sheet
 * and for a start held back by a reservation. StationsState has a single nullable sheet field, so
 * it can hold at most one open sheet at a time. A ReservationWarning keeps the whole start event
 * that raised it, so the later ReservationStartAnyway or ReservationStartFrom choice can replay
 * that event without the screen rebuilding it.
 */
package uz.clubtime.presentation.feature.stations

import kotlinx.datetime.Instant
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.ProductCategory
import uz.clubtime.domain.model.RentalItem
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.SessionRecord
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationType
import uz.clubtime.presentation.components.CardAction
import uz.clubtime.presentation.feature.debts.DebtRequest

enum class ViewMode { TILES, FOKUS }

/**
 * Names each bottom sheet the screen can open. ActiveSheet pairs one of these with the station it
 * acts on.
 */
enum class SheetKind { START, CHECKOUT, BAR, REMINDER, SESSION_CONTROLS, RENT, TRANSFER, DISCOUNT, PLAN, EXTEND, POWER, PAUSE }

/**
 * Ties a sheet to one station by id. StationsState.sheet holds at most one, and null means no
 * sheet is open.
 */
data class ActiveSheet(val stationId: String, val kind: SheetKind)

/** A start parked because it would take a reserved station; [pending] is re-fired on "start anyway". */
data class ReservationWarning(val stationId: String, val reservation: Reservation, val pending: StationsEvent)

/**
 * Holds the whole screen as one value; every list and map starts empty and every flag false, so
 * the screen can be drawn before anything has loaded. The maps are keyed by station id
 * (upcomingReservations) or plug device id (plugStates). StationsTest expects shiftBlocked or
 * subscriptionBlocked to be set, with sheet left null, when a start is refused by the write
 * policy.
 */
data class StationsState(
    val stations: List<Station> = emptyList(),
    val loaded: Boolean = false,
    val types: List<StationType> = emptyList(),
    val designs: List<StationDesign> = emptyList(),
    val products: List<Product> = emptyList(),
    val productCategories: List<ProductCategory> = emptyList(),
    val rentalItems: List<RentalItem> = emptyList(),
    /** Each station's next reservation. */
    val upcomingReservations: Map<String, Reservation> = emptyMap(),
    val graceMin: Int = 0,
    val graceDefault: Int = 0,
    val viewMode: ViewMode = ViewMode.TILES,
    val sheet: ActiveSheet? = null,
    val hasPrinter: Boolean = false,
    val autoPrint: Boolean = false,
    val plugStates: Map<String, Boolean> = emptyMap(),
    val reservationWarning: ReservationWarning? = null,
    val manualOverlap: SessionRecord? = null,
    val overlapShiftStart: Instant? = null,
    val shiftBlocked: Boolean = false,
    val subscriptionBlocked: Boolean = false,
) {
    /**
     * Finds a station by a linear scan. It returns null for an unknown id and the first match if
     * two stations share an id.
     */
    fun station(id: String): Station? = stations.firstOrNull { it.id == id }
}

/**
 * Lists every input the stations screen sends to its view model. Each event names the station it
 * targets by id, except the view-wide ones such as SetViewMode and the data objects, which act on
 * the whole state.
 */
sealed interface StationsEvent {
    data class Action(val stationId: String, val action: CardAction, val force: Boolean = false) : StationsEvent
    /**
     * A start with an optional cap. StationsTest expects a start on a reserved station to be held
     * in reservationWarning rather than run.
     */
    data class StartSession(val stationId: String, val plan: PlanType, val cap: Cap? = null, val force: Boolean = false) : StationsEvent
    /**
     * A start with an explicit start instant, instead of the moment the event is handled.
     */
    data class StartAt(val stationId: String, val plan: PlanType, val startedAt: Instant, val force: Boolean = false) : StationsEvent
    data class Pause(val stationId: String) : StationsEvent
    /**
     * Ends a session. When endedAt is given, StationsTest uses it to fix the billed length, and
     * discount is subtracted from the total in the same test.
     */
    data class Checkout(
        val stationId: String,
        val payMethod: PayMethod,
        val discount: Long = 0L,
        val printReceipt: Boolean = false,
        val endedAt: Instant? = null,
        val debt: DebtRequest? = null,
    ) : StationsEvent
    data class VoidSession(val stationId: String) : StationsEvent
    data class AddManualSession(
        val stationId: String, val startedAt: Instant, val endedAt: Instant,
        val plan: PlanType, val payMethod: PayMethod, val total: Long,
    ) : StationsEvent
    /**
     * Asks whether a session already covers the from..to span on a station. The state's
     * manualOverlap and overlapShiftStart fields carry the answer, and ClearManualOverlap resets
     * it.
     */
    data class CheckManualOverlap(val stationId: String, val from: Instant, val to: Instant) : StationsEvent
    data object ClearManualOverlap : StationsEvent
    data class SetMoneyCap(val stationId: String, val amount: Long, val leadMinutes: Int) : StationsEvent
    data class SetTimeCap(val stationId: String, val until: Instant, val leadMinutes: Int) : StationsEvent
    /**
     * Both amounts default to zero. StationsTest expects only the one that matches the cap's kind
     * to take effect; the other gives ERROR_GENERIC.
     */
    data class ExtendCap(val stationId: String, val addMinutes: Int = 0, val addAmount: Long = 0L) : StationsEvent
    data class AddBar(val stationId: String, val productId: String, val qty: Int, val unitPrice: Long) : StationsEvent
    data class ChangePlan(val stationId: String, val plan: PlanType) : StationsEvent
    data class ApplyDiscount(val stationId: String, val amount: Long) : StationsEvent
    data class AddRental(val stationId: String, val itemId: String, val qty: Int) : StationsEvent
    data class EndRental(val stationId: String, val lineId: String) : StationsEvent
    data class TransferTo(val fromStationId: String, val toStationId: String) : StationsEvent
    data class AddLap(val stationId: String) : StationsEvent
    data class UndoLap(val stationId: String) : StationsEvent
    data class PowerOff(val stationId: String) : StationsEvent
    data class SetPower(val stationId: String, val on: Boolean) : StationsEvent
    /**
     * Keyed by plug device id, not station id. CloudTest expects an unknown device to leave
     * plugStates unchanged.
     */
    data class RefreshPlug(val deviceId: String) : StationsEvent
    data class SetPlugOptimistic(val deviceId: String, val on: Boolean) : StationsEvent
    data class SetViewMode(val mode: ViewMode) : StationsEvent
    data class ShowStart(val stationId: String) : StationsEvent
    data class ShowPause(val stationId: String) : StationsEvent
    data class ShowPlan(val stationId: String) : StationsEvent
    data class ShowDiscount(val stationId: String) : StationsEvent
    data class ShowExtend(val stationId: String) : StationsEvent
    data class ShowRent(val stationId: String) : StationsEvent
    data class ShowTransfer(val stationId: String) : StationsEvent
    data class ShowPower(val stationId: String) : StationsEvent
    data object DismissSheet : StationsEvent
    data object DismissShiftBlocked : StationsEvent
    data object DismissSubBlocked : StationsEvent
    data object DismissReservationWarning : StationsEvent
    /**
     * These two resolve the pending ReservationWarning. StationsTest expects "anyway" to start
     * with no reservation link, and "from" to link the reservation and mark it arrived.
     */
    data object ReservationStartAnyway : StationsEvent
    data object ReservationStartFrom : StationsEvent
}
