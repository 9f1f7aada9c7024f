package uz.clubtime.data.remote.api

import kotlinx.datetime.Instant
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.Station

/** What the cloud last said of the club's subscription; [paidUntil] null means never paid. */
data class SubscriptionInfo(val paidUntil: Instant?, val maxStations: Int)

/** The club's cloud: events for the owner, sync of stations and products, reservations and billing. */
interface TimeClubApi {
    /**
     * Takes finished text; formatting is left to the caller.
     */
    suspend fun notifyEvent(text: String)
    suspend fun pushStations(stations: List<Station>)
    suspend fun pushProducts(products: List<Product>)
    suspend fun pullReservations(): List<Reservation>
    /**
     * SubscriptionManager replaces its whole state with each answer, maxStations included.
     */
    suspend fun pullSubscription(): SubscriptionInfo
    /** Whether this device may write, as set by the club's owner. */
    suspend fun pullWriteAllowed(): Boolean
}
