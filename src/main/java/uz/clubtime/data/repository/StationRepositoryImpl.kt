/*
 * Keeps the club's stations in a StateFlow and closed sessions as SessionRecords, in memory and
 * seeded from ClubData. Most session operations go through update. It finds the station under a
 * mutex and runs a change that returns the new station with a result, or null to refuse. Only then
 * does it swap the station into the list. Bar lines and rentals also touch product stock and
 * rental shelves, power goes through TuyaClient, and sync pushes the stations to the cloud API.
 */
package uz.clubtime.data.repository

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Instant
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.local.ClubData
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.tuya.TuyaClient
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.RentalItem
import uz.clubtime.domain.model.RentalLine
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.SessionRecord
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.repository.StationRepository

/** Stations and their sessions in memory, seeded from the club data; closed sessions are kept as records. */
class StationRepositoryImpl(
    private val data: ClubData,
    private val products: ProductRepository,
    private val rentals: RentalRepository,
    private val tuya: TuyaClient,
    private val api: TimeClubApi,
) : StationRepository {
    private val stations = MutableStateFlow(data.stations)
    private val records = MutableStateFlow<List<SessionRecord>>(emptyList())
    private val lock = Mutex()

    override fun observeStations(): Flow<List<Station>> = stations.asStateFlow()
    override fun observeTypes(): Flow<List<StationType>> = flowOf(data.types)
    override fun observeDesigns(): Flow<List<StationDesign>> = flowOf(data.designs)

    override suspend fun sync() = api.pushStations(stations.value)

    /**
     * Ranges are half-open: a record from 10:00 to 11:00 and a range from 11:00 to 12:00 do not
     * overlap, since 11:00 < 11:00 is false. Only closed records are checked, not running
     * sessions.
     */
    override suspend fun findOverlappingSession(stationId: String, from: Instant, to: Instant): SessionRecord? =
        records.value.firstOrNull { it.stationId == stationId && it.startedAt < to && from < it.endedAt }

    private fun station(id: String): Station? = stations.value.firstOrNull { it.id == id }

    /**
     * The station's type must be in data.types and price the plan, else first or getValue throws.
     */
    private fun rate(station: Station, plan: PlanType): Long =
        data.types.first { it.id == station.typeId }.hourlyPrice.getValue(plan)

    /** Applies [change] to the station under the lock; its error leaves the stations as they were. */
    private suspend fun <T> update(stationId: String, change: (Station) -> Pair<Station, T>?): AppResult<T> =
        lock.withLock {
            val station = station(stationId) ?: return@withLock AppResult.Error("Station not found")
            // A null from change means the operation does not accept the station's current state;
            // the error names that state and the list stays as it was.
            val (changed, value) = change(station) ?: return@withLock AppResult.Error("Not allowed in state ${station.state}")
            stations.value = stations.value.map { if (it.id == stationId) changed else it }
            AppResult.Success(value)
        }

    /** Like [update] for a station with a session: [change] gives the new session. */
    private suspend fun updateSession(stationId: String, change: (Session) -> Session?): AppResult<Unit> =
        update(stationId) { st -> st.session?.let(change)?.let { st.copy(session = it) to Unit } }

    /**
     * Only a FREE station can start; the hourly rate is read from the station type at this moment,
     * and startedAt falls back to the server clock.
     */
    override suspend fun startSession(stationId: String, plan: PlanType, startedAt: Instant?, reservationId: String?) =
        update(stationId) { st ->
            if (st.state != SessionState.FREE) return@update null
            val session = Session(
                uid = UUID.randomUUID().toString(), plan = plan, hourlyRate = rate(st, plan),
                startedAt = startedAt ?: ServerClock.now(), reservationId = reservationId,
            )
            st.copy(state = SessionState.ACTIVE, session = session) to Unit
        }

    override suspend fun pauseSession(stationId: String) = update(stationId) { st ->
        if (st.state != SessionState.ACTIVE) return@update null
        // pausedAt marks when the pause began; the paused time is added to pausedMillis only on
        // resume.
        st.copy(state = SessionState.PAUSED, session = st.session?.copy(pausedAt = ServerClock.now())) to Unit
    }

    override suspend fun resumeSession(stationId: String) = update(stationId) { st ->
        val s = st.session ?: return@update null
        // Only pauseSession sets pausedAt, so resuming a running session is refused; a pause from
        // 10:00 to 10:15 adds 900000 ms to pausedMillis.
        val pausedAt = s.pausedAt ?: return@update null
        val paused = (ServerClock.now() - pausedAt).inWholeMilliseconds
        st.copy(state = SessionState.ACTIVE, session = s.copy(pausedAt = null, pausedMillis = s.pausedMillis + paused)) to Unit
    }

    override suspend fun stopSession(stationId: String, payMethod: PayMethod, discount: Long, clientEndedAt: Instant?) =
        update(stationId) { st ->
            val s = st.session ?: return@update null
            val end = clientEndedAt ?: ServerClock.now()
            // The record's discount adds the checkout discount to the session's own. Its total
            // takes the checkout discount off s.total, which already subtracted the session
            // discount: time 20000 + bar 5000 − 1000 − 2000 gives 22000, with discount 3000. A
            // paused session is billed up to pausedAt.
            val record = SessionRecord(
                s.uid, st.id, s.plan, s.startedAt, end, payMethod, s.discount + discount, s.total(end) - discount,
            )
            records.value += record
            st.copy(state = SessionState.FREE, session = null) to record
        }

    override suspend fun voidSession(stationId: String) = update(stationId) { st ->
        val s = st.session ?: return@update null
        // Bar lines have already taken product stock through sellDirect, so voiding is refused
        // once any exist; rented pieces go back to the shelf before the station is freed.
        if (s.bar.isNotEmpty()) return@update null
        s.rentals.forEach { rentals.giveBack(it.itemId, it.qty) }
        st.copy(state = SessionState.FREE, session = null) to Unit
    }

    override suspend fun addManualSession(
        stationId: String, startedAt: Instant, endedAt: Instant, plan: PlanType, payMethod: PayMethod, total: Long,
    ): AppResult<SessionRecord> = lock.withLock {
        if (endedAt <= startedAt) return@withLock AppResult.Error("Ends before it starts")
        if (findOverlappingSession(stationId, startedAt, endedAt) != null) {
            return@withLock AppResult.Error("Overlaps another session")
        }
        // Manual entries carry no discount, and their total is stored as given rather than
        // computed from a rate.
        val record = SessionRecord(UUID.randomUUID().toString(), stationId, plan, startedAt, endedAt, payMethod, 0L, total)
        records.value += record
        AppResult.Success(record)
    }

    override suspend fun setCap(stationId: String, cap: Cap) = updateSession(stationId) { it.copy(cap = cap) }

    override suspend fun addBarLine(stationId: String, productId: String, qty: Int, unitPrice: Long): AppResult<Unit> {
        if (station(stationId)?.session == null) return AppResult.Error("No session")
        val line = BarLine(productId, qty, unitPrice)
        // Stock is taken first, with no pay method, so the sold line is recorded for the bar
        // report before the line joins the session.
        val taken = products.sellDirect(listOf(line), payMethod = null)
        if (taken !is AppResult.Success) return taken
        return updateSession(stationId) { it.copy(bar = it.bar + line) }
    }

    /**
     * The rate is replaced along with the plan; since timeCost multiplies all active time by
     * hourlyRate, the whole session so far is then costed at the new rate.
     */
    override suspend fun changePlan(stationId: String, plan: PlanType) = update(stationId) { st ->
        st.session?.let { st.copy(session = it.copy(plan = plan, hourlyRate = rate(st, plan))) to Unit }
    }

    override suspend fun addRental(stationId: String, item: RentalItem, qty: Int): AppResult<Unit> {
        if (station(stationId)?.session == null) return AppResult.Error("No session")
        // The shelf count is taken before the session is updated; a false from take, for an
        // unknown item or too few pieces, becomes the error.
        if (!rentals.take(item.id, qty)) return AppResult.Error("rental_unavailable")
        val line = RentalLine(UUID.randomUUID().toString(), item.id, item.name, qty, item.price)
        return updateSession(stationId) { it.copy(rentals = it.rentals + line) }
    }

    /**
     * An unknown line id refuses the change; otherwise its pieces go back to the shelf and the
     * line leaves the session, so it is no longer billed.
     */
    override suspend fun endRental(stationId: String, lineId: String) = updateSession(stationId) { s ->
        val line = s.rentals.firstOrNull { it.id == lineId } ?: return@updateSession null
        rentals.giveBack(line.itemId, line.qty)
        s.copy(rentals = s.rentals - line)
    }

    override suspend fun transferSession(fromStationId: String, toStationId: String): AppResult<Unit> = lock.withLock {
        val from = station(fromStationId)
        val to = station(toStationId)
        // Both stations are checked and changed under one lock; the session moves with its state,
        // so a paused one stays paused.
        if (from?.session == null || to == null || to.state != SessionState.FREE) {
            return@withLock AppResult.Error("Transfer needs a session and a free station")
        }
        stations.value = stations.value.map {
            when (it.id) {
                fromStationId -> it.copy(state = SessionState.FREE, session = null)
                toStationId -> it.copy(state = from.state, session = from.session)
                else -> it
            }
        }
        AppResult.Success(Unit)
    }

    override suspend fun addCheckpoint(stationId: String) =
        updateSession(stationId) { it.copy(checkpoints = it.checkpoints + ServerClock.now()) }

    override suspend fun undoCheckpoint(stationId: String) =
        updateSession(stationId) { s -> s.checkpoints.takeIf { it.isNotEmpty() }?.let { s.copy(checkpoints = it.dropLast(1)) } }

    /**
     * Replaces the session discount rather than adding to it.
     */
    override suspend fun applyDiscount(stationId: String, amount: Long) =
        updateSession(stationId) { it.copy(discount = amount) }

    override suspend fun setPower(stationId: String, on: Boolean): AppResult<Unit> {
        val device = station(stationId)?.plugDeviceId ?: return AppResult.Error("No plug")
        // A plug failure becomes an error carrying the failure's message, or an empty one when it
        // has none.
        return tuya.setOn(device, on).fold({ AppResult.Success(Unit) }, { AppResult.Error(it.message.orEmpty()) })
    }
}
