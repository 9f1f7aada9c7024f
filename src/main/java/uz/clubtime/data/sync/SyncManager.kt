package uz.clubtime.data.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.repository.StationRepository

/** Pushes the local stations and products to the cloud and pulls what the cloud holds for this club. */
class SyncManager(
    private val stations: StationRepository,
    private val products: ProductRepository,
    private val reservations: ReservationRepository,
    private val subscription: SubscriptionManager,
    private val control: ControlManager,
) {
    /**
     * Runs in order, and a throw stops the round: a failed station push skips the products,
     * reservations, subscription and control steps until the next round.
     */
    suspend fun syncNow() {
        stations.sync()
        products.sync()
        reservations.pull()
        subscription.refresh()
        control.refresh()
    }

    /** Syncs at once and then every [periodMs]; a failed round is logged and the next one retries. */
    fun startPeriodic(scope: CoroutineScope, periodMs: Long = 60_000): Job = scope.launch {
        // The delay counts from the end of a round, so rounds are periodMs apart plus the time
        // each round takes.
        while (isActive) {
            runCatching { syncNow() }.onFailure { println("sync failed: ${it.message}") }
            delay(periodMs)
        }
    }
}
