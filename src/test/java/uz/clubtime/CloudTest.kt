package uz.clubtime

import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uz.clubtime.core.util.ServerClock
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.SessionState
import uz.clubtime.presentation.components.CardAction
import uz.clubtime.presentation.feature.bar.BarEvent
import uz.clubtime.presentation.feature.stations.StationsEvent

class CloudTest : ClubTest() {
    private val stations get() = graph.stationsViewModel

    @Test
    fun `a reservation in the cloud reaches the stations after a sync`() {
        graph.cloud.addReservation(Reservation("r1", "ps2", ServerClock.now() + 2.hours, "Ali"))
        // Before a sync the reservation exists only in the cloud, so the stations map is still
        // empty.
        assertTrue(stations.state.value.upcomingReservations.isEmpty())
        runBlocking { graph.sync.syncNow() }
        assertEquals("r1", stations.state.value.upcomingReservations["ps2"]?.id)
    }

    @Test
    fun `a start, pause, void or manual entry is ignored while the cloud refuses writes`() {
        openClub()
        // The session on pc2 is started while writes are still allowed, so the later pause and
        // void have something to act on.
        stations.onEvent(StationsEvent.StartSession("pc2", PlanType.STANDARD))
        graph.cloud.setWriteAllowed(false)
        runBlocking { graph.sync.syncNow() }
        // Drains earlier messages so the final assertion sees only what the refused events
        // produced.
        stations.messages.drain()
        val now = ServerClock.now()
        stations.onEvent(StationsEvent.StartSession("pc1", PlanType.STANDARD))
        stations.onEvent(StationsEvent.StartAt("pc3", PlanType.STANDARD, now))
        stations.onEvent(StationsEvent.Action("pc2", CardAction.PAUSE))
        stations.onEvent(StationsEvent.VoidSession("pc2"))
        stations.onEvent(StationsEvent.AddManualSession("ps1", now - 1.hours, now, PlanType.VIP, PayMethod.CASH, 30_000))
        assertEquals(SessionState.FREE, stations.state.value.station("pc1")!!.state)
        assertEquals(SessionState.FREE, stations.state.value.station("pc3")!!.state)
        assertEquals(SessionState.ACTIVE, stations.state.value.station("pc2")!!.state)
        // No stored session overlaps the manual entry's hour, so the manual entry was not saved.
        assertNull(runBlocking { graph.stations.findOverlappingSession("ps1", now - 1.hours, now) })
        assertTrue(stations.messages.drain().isEmpty())
    }

    @Test
    fun `a plug's state is read into the stations, an unknown plug changes nothing`() {
        runBlocking { graph.plugCloud.setOn("plug-pc2", true) }
        stations.onEvent(StationsEvent.RefreshPlug("plug-pc2"))
        stations.onEvent(StationsEvent.RefreshPlug("plug-unknown"))
        assertEquals(mapOf("plug-pc2" to true), stations.state.value.plugStates)
    }

    @Test
    fun `adding to the cart with the subscription unpaid raises the expired dialog`() {
        openClub(paid = false)
        graph.barViewModel.onEvent(BarEvent.AddToCart(graph.barViewModel.state.value.products.first()))
        assertTrue(graph.barViewModel.state.value.showSubExpired)
        assertTrue(graph.barViewModel.state.value.cart.isEmpty())
    }
}
