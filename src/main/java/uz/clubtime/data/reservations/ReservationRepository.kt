/*
 * Keeps the last pulled reservations in a StateFlow, plus a set of ids marked arrived on this
 * device. pull replaces the whole list from the API and reapplies those marks, so a local arrival
 * survives later pulls even while the cloud still reports it unarrived.
 */
package uz.clubtime.data.reservations

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.domain.model.Reservation

/** Reservations pulled from the cloud; an arrival marked here stays marked across later pulls. */
class ReservationRepository(private val api: TimeClubApi) {
    private val _items = MutableStateFlow<List<Reservation>>(emptyList())
    val items: StateFlow<List<Reservation>> = _items.asStateFlow()
    private val arrivedIds = mutableSetOf<String>()

    suspend fun pull() {
        val pulled = api.pullReservations()
        _items.value = pulled.map { if (it.id in arrivedIds) it.copy(arrived = true) else it }
    }

    fun markArrivedLocally(id: String) {
        arrivedIds += id
        _items.update { list -> list.map { if (it.id == id) it.copy(arrived = true) else it } }
    }
}
