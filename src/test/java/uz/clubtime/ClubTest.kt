package uz.clubtime

import java.util.UUID
import java.util.prefs.Preferences
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.ServerClock

/**
 * The program joined as [AppGraph] joins it, with preferences of its own and both screens observed.
 * Delays on the main dispatcher never fire, so only the events a test sends move the state.
 */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class ClubTest {
    /**
     * A fresh preferences node per test keeps saved settings from leaking between tests; stopClub
     * removes it.
     */
    private val node = Preferences.userRoot().node("uz/clubtime-test/${UUID.randomUUID()}")
    private val observers = CoroutineScope(Dispatchers.Unconfined)
    lateinit var graph: AppGraph

    @BeforeEach
    fun startClub() {
        // Set before AppGraph is built, because viewModelScope runs on Main. Unconfined runs each
        // event at once, so state can be asserted right after onEvent.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        graph = AppGraph(AppPreferences(node))
        // collectWhileObserved collects only while state has a subscriber, so without these
        // collectors no data would load.
        observers.launch { graph.stationsViewModel.state.collect {} }
        observers.launch { graph.barViewModel.state.collect {} }
    }

    @AfterEach
    fun stopClub() {
        observers.cancel()
        node.removeNode()
        Dispatchers.resetMain()
    }

    /** Opens the shift; [paid] pays the subscription through the cloud stand-in's own call. */
    fun openClub(paid: Boolean = true) = runBlocking {
        // The subscription must be granted before syncNow pulls it; 10 stations covers every
        // fixture station.
        if (paid) graph.cloud.grantSubscription(ServerClock.now() + 30.days, maxStations = 10)
        graph.sync.syncNow()
        graph.shift.open()
    }

    /** The messages sent so far, waiting [millis] for late ones. */
    fun <T> Flow<T>.drain(millis: Long = 200): List<T> = runBlocking {
        val out = mutableListOf<T>()
        // The channel never closes, so collection ends only on the timeout and every drain takes
        // the full [millis].
        withTimeoutOrNull(millis) { collect { out += it } }
        out
    }
}
