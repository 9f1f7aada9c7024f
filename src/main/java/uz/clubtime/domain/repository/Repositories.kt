/*
 * Declares the contracts for product and station data. Screens observe the flows, and sync pushes
 * local state to the cloud. Station changes report success or a message through AppResult.
 * StationRepositoryImpl charges a session's bar lines through the product side's sellDirect.
 */
package uz.clubtime.domain.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import uz.clubtime.core.util.AppResult
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.ProductCategory
import uz.clubtime.domain.model.RentalItem
import uz.clubtime.domain.model.SessionRecord
import uz.clubtime.domain.model.SoldLine
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationType

interface ProductRepository {
    fun observeProducts(): Flow<List<Product>>
    fun observeCategories(): Flow<List<ProductCategory>>
    /** Every line sold so far; the bar report reads it. */
    val soldLines: StateFlow<List<SoldLine>>
    /** Pushes the local products to the cloud. */
    suspend fun sync()
    /** For each cart line asking more than the stock: the stock left. Empty when all fit. */
    suspend fun previewCart(cart: Map<String, Int>): Map<String, Int>
    /** Takes the stock of all [lines] and records them sold, or changes nothing on a shortage. */
    suspend fun sellDirect(lines: List<BarLine>, payMethod: PayMethod?): AppResult<Unit>
}

interface StationRepository {
    fun observeStations(): Flow<List<Station>>
    fun observeTypes(): Flow<List<StationType>>
    fun observeDesigns(): Flow<List<StationDesign>>
    /** Pushes the local stations to the cloud. */
    suspend fun sync()
    /**
     * The closed record on the station whose time range overlaps [from, to); in
     * StationRepositoryImpl ranges that only touch at an end do not count.
     */
    suspend fun findOverlappingSession(stationId: String, from: Instant, to: Instant): SessionRecord?
    suspend fun startSession(
        stationId: String, plan: PlanType, startedAt: Instant? = null, reservationId: String? = null,
    ): AppResult<Unit>
    suspend fun pauseSession(stationId: String): AppResult<Unit>
    suspend fun resumeSession(stationId: String): AppResult<Unit>
    /**
     * discount is the checkout's own, added on top of any set by applyDiscount; clientEndedAt
     * replaces the server time as the end.
     */
    suspend fun stopSession(
        stationId: String, payMethod: PayMethod, discount: Long, clientEndedAt: Instant? = null,
    ): AppResult<SessionRecord>
    /**
     * Frees the station without writing a record; refused once the session has bar lines.
     */
    suspend fun voidSession(stationId: String): AppResult<Unit>
    /**
     * Records a past session directly; refused when it ends at or before its start or overlaps an
     * existing record.
     */
    suspend fun addManualSession(
        stationId: String, startedAt: Instant, endedAt: Instant, plan: PlanType, payMethod: PayMethod, total: Long,
    ): AppResult<SessionRecord>
    suspend fun setCap(stationId: String, cap: Cap): AppResult<Unit>
    suspend fun addBarLine(stationId: String, productId: String, qty: Int, unitPrice: Long): AppResult<Unit>
    suspend fun changePlan(stationId: String, plan: PlanType): AppResult<Unit>
    suspend fun addRental(stationId: String, item: RentalItem, qty: Int): AppResult<Unit>
    suspend fun endRental(stationId: String, lineId: String): AppResult<Unit>
    /**
     * Needs a session on the source and a FREE target; the session moves as it is.
     */
    suspend fun transferSession(fromStationId: String, toStationId: String): AppResult<Unit>
    suspend fun addCheckpoint(stationId: String): AppResult<Unit>
    suspend fun undoCheckpoint(stationId: String): AppResult<Unit>
    suspend fun applyDiscount(stationId: String, amount: Long): AppResult<Unit>
    suspend fun setPower(stationId: String, on: Boolean): AppResult<Unit>
}
