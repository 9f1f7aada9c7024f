/*
 * Runs the stations view model through whole session flows: start, pause, resume, a bar line,
 * checkout, voiding, reservation warnings, cap extension, transfer and rentals. Each test asserts
 * the resulting station state, stored records and the exact message sequence. The last test calls
 * the write policy use case directly, then checks that the view model raises the matching blocked
 * flag.
 */
package uz.clubtime

import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uz.clubtime.core.util.ServerClock
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.CapType
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.usecase.CheckWritePolicyUseCase
import uz.clubtime.domain.usecase.WriteContext
import uz.clubtime.domain.usecase.WriteDecision
import uz.clubtime.domain.usecase.WriteRequirements
import uz.clubtime.presentation.components.CardAction
import uz.clubtime.presentation.feature.stations.StationsEvent
import uz.clubtime.presentation.mvi.UserMessage

class StationsTest : ClubTest() {
    private val vm get() = graph.stationsViewModel
    /**
     * The double bang throws for an unknown id, failing the test at that point.
     */
    private fun station(id: String) = vm.state.value.station(id)!!
    /**
     * Every start here uses the VIP plan, whose hourly rate the first test expects to be 20_000.
     */
    private fun start(id: String, cap: Cap? = null) = vm.onEvent(StationsEvent.StartSession(id, PlanType.VIP, cap))

    @Test
    fun `a session runs from start through pause and resume to checkout`() {
        openClub()
        start("pc1")
        val started = station("pc1").session!!
        assertEquals(20_000L, started.hourlyRate)
        vm.onEvent(StationsEvent.Action("pc1", CardAction.PAUSE))
        assertEquals(SessionState.PAUSED, station("pc1").state)
        vm.onEvent(StationsEvent.Action("pc1", CardAction.RESUME))
        assertEquals(SessionState.ACTIVE, station("pc1").state)
        vm.onEvent(StationsEvent.AddBar("pc1", "cola", 2, 8_000))
        // Read after resume, so it holds the whole paused time that the checkout must leave out.
        val paused = station("pc1").session!!.pausedMillis
        // A fixed end makes the billed length exactly 90 minutes, whatever the wall clock says.
        val end = started.startedAt + 90.minutes
        vm.onEvent(StationsEvent.Checkout("pc1", PayMethod.CASH, discount = 1_000, endedAt = end))

        assertEquals(SessionState.FREE, station("pc1").state)
        val record = runBlocking { graph.stations.findOverlappingSession("pc1", started.startedAt, end) }!!
        // The total is billed time at the hourly rate, truncated, plus the bar line, minus the
        // discount. With no pause: 5_400_000 ms × 20_000 / 3_600_000 = 30_000, + 2 × 8_000 =
        // 46_000, − 1_000 = 45_000.
        assertEquals((90 * 60_000L - paused) * 20_000 / 3_600_000 + 16_000 - 1_000, record.total)
        assertEquals(PayMethod.CASH, record.payMethod)
        // Two cola went to the bar line, leaving 22.
        assertEquals(22, vm.state.value.products.single { it.id == "cola" }.stock)
        // The whole sequence is compared, so any extra or missing message from pause, resume, bar
        // or checkout fails the test.
        assertEquals(
            listOf(UserMessage.SESSION_STARTED, UserMessage.SAVED, UserMessage.SAVED, UserMessage.PAYMENT_ACCEPTED),
            vm.messages.drain(),
        )
    }

    @Test
    fun `a session with a bar line can't be voided`() {
        openClub()
        start("pc2")
        vm.onEvent(StationsEvent.AddBar("pc2", "water", 1, 4_000))
        // The void is refused because of the bar line. The session stays active and the last
        // message is VOID_HAS_BAR.
        vm.onEvent(StationsEvent.VoidSession("pc2"))
        assertEquals(SessionState.ACTIVE, station("pc2").state)
        assertEquals(UserMessage.VOID_HAS_BAR, vm.messages.drain().last())
    }

    @Test
    fun `a reserved station warns, then starts anyway or from the reservation`() {
        openClub()
        // r1 starts five minutes ahead and r2 started five minutes ago, yet the sync lists both as
        // upcoming.
        graph.cloud.addReservation(Reservation("r1", "pc2", ServerClock.now() + 5.minutes, "Ali"))
        graph.cloud.addReservation(Reservation("r2", "ps1", ServerClock.now() - 5.minutes, "Vali"))
        runBlocking { graph.sync.syncNow() }
        assertEquals(setOf("pc2", "ps1"), vm.state.value.upcomingReservations.keys)

        start("pc2")
        // The start is held back: a warning naming r1 is raised and the station stays free.
        assertEquals("r1", vm.state.value.reservationWarning?.reservation?.id)
        assertEquals(SessionState.FREE, station("pc2").state)
        vm.onEvent(StationsEvent.ReservationStartAnyway)
        assertEquals(SessionState.ACTIVE, station("pc2").state)
        assertNull(station("pc2").session!!.reservationId)

        start("ps1")
        vm.onEvent(StationsEvent.ReservationStartFrom)
        assertEquals("r2", station("ps1").session!!.reservationId)
        // Starting from the reservation links r2 to the session, marks it arrived and drops ps1
        // from the upcoming map.
        assertTrue(graph.reservations.items.value.single { it.id == "r2" }.arrived)
        assertEquals(setOf("pc2"), vm.state.value.upcomingReservations.keys)
    }

    @Test
    fun `a cap is extended by its own kind only`() {
        openClub()
        val until = ServerClock.now() + 30.minutes
        // A time cap ending 30 minutes from now.
        start("pc1", Cap(CapType.TIME, null, until, 5))
        vm.onEvent(StationsEvent.ExtendCap("pc1", addMinutes = 15))
        assertEquals(until + 15.minutes, station("pc1").session!!.cap!!.until)
        vm.onEvent(StationsEvent.ExtendCap("pc1", addAmount = 10_000))
        // An amount added to a time cap changes nothing and produces ERROR_GENERIC, after the
        // earlier REMINDER_SET.
        assertEquals(until + 15.minutes, station("pc1").session!!.cap!!.until)
        assertEquals(listOf(UserMessage.REMINDER_SET, UserMessage.ERROR_GENERIC), vm.messages.drain().takeLast(2))
    }

    @Test
    fun `a session moves only to a free station`() {
        openClub()
        start("pc1")
        val uid = station("pc1").session!!.uid
        // pc3 is free, so the session keeps its uid and pc1 becomes free.
        vm.onEvent(StationsEvent.TransferTo("pc1", "pc3"))
        assertEquals(SessionState.FREE, station("pc1").state)
        assertEquals(uid, station("pc3").session!!.uid)
        start("ps2")
        // ps2 is occupied, so the move is refused and the session stays on pc3.
        vm.onEvent(StationsEvent.TransferTo("pc3", "ps2"))
        assertEquals(uid, station("pc3").session!!.uid)
        // drop(1) discards the first SESSION_STARTED from pc1.
        assertEquals(listOf(UserMessage.TRANSFER_DONE, UserMessage.SESSION_STARTED, UserMessage.ERROR_GENERIC), vm.messages.drain().drop(1))
    }

    @Test
    fun `a rental is refused when none is left and ending it gives it back`() {
        openClub()
        start("pc1")
        // Both headsets go out on the first rental, so the second request is refused and available
        // reads 0.
        vm.onEvent(StationsEvent.AddRental("pc1", "headset", 2))
        vm.onEvent(StationsEvent.AddRental("pc1", "headset", 1))
        assertEquals(UserMessage.RENTAL_UNAVAILABLE, vm.messages.drain().last())
        val line = station("pc1").session!!.rentals.single()
        assertEquals(0, vm.state.value.rentalItems.single { it.id == "headset" }.available)
        vm.onEvent(StationsEvent.EndRental("pc1", line.id))
        // Ending the line returns both headsets, so available is back to 2.
        assertEquals(2, vm.state.value.rentalItems.single { it.id == "headset" }.available)
    }

    @Test
    fun `the write policy checks the shift, then the subscription, then the station limit`() {
        val policy = CheckWritePolicyUseCase()
        val all = WriteRequirements(requiresShift = true, requiresActiveSub = true, addingStations = 1)
        // The four contexts fail one check at a time, in order: shift, then subscription, then a
        // station count of 5 with a limit of 5 while adding 1. Only 4 of 5 is allowed.
        assertEquals(WriteDecision.ShiftClosed, policy(WriteContext(false, false, 5, 5), all))
        assertEquals(WriteDecision.SubscriptionExpired, policy(WriteContext(true, false, 5, 5), all))
        assertEquals(WriteDecision.StationLimitReached, policy(WriteContext(true, true, 5, 5), all))
        assertEquals(WriteDecision.Allowed, policy(WriteContext(true, true, 4, 5), all))

        // No openClub has run yet, so the shift is closed and the start raises shiftBlocked.
        vm.onEvent(StationsEvent.Action("pc1", CardAction.START))
        assertTrue(vm.state.value.shiftBlocked)
        openClub(paid = false)
        // The shift is now open but the subscription is unpaid, so subscriptionBlocked is raised
        // and no sheet opens.
        vm.onEvent(StationsEvent.Action("pc1", CardAction.START))
        assertTrue(vm.state.value.subscriptionBlocked)
        assertNull(vm.state.value.sheet)
    }
}
