// Stand-in for the club's cloud (TimeClubApi), which can't be reached from here. It keeps in memory
// what the program pushes and answers its pulls; only a test's or a try's own call adds reservations,
// pays the subscription or refuses writes.
package uz.clubtime.stubs

import kotlinx.datetime.Instant
import uz.clubtime.data.remote.api.SubscriptionInfo
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.Station

class CloudStub : TimeClubApi {
    val events = mutableListOf<String>()
    var lastStations: List<Station> = emptyList()
        private set
    var lastProducts: List<Product> = emptyList()
        private set
    private val reservations = mutableListOf<Reservation>()
    private var subscription = SubscriptionInfo(paidUntil = null, maxStations = 0)
    private var writeAllowed = true

    /** A test's own call: the club paid until [until] for [maxStations] stations. */
    fun grantSubscription(until: Instant, maxStations: Int) {
        subscription = SubscriptionInfo(until, maxStations)
    }

    fun addReservation(reservation: Reservation) {
        reservations += reservation
    }

    fun setWriteAllowed(allowed: Boolean) {
        writeAllowed = allowed
    }

    override suspend fun notifyEvent(text: String) {
        events += text
        println("cloud event: $text")
    }

    override suspend fun pushStations(stations: List<Station>) {
        lastStations = stations
    }

    override suspend fun pushProducts(products: List<Product>) {
        lastProducts = products
    }

    override suspend fun pullReservations(): List<Reservation> = reservations.toList()

    override suspend fun pullSubscription(): SubscriptionInfo = subscription

    override suspend fun pullWriteAllowed(): Boolean = writeAllowed
}
