package uz.clubtime.data.billing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Instant
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.remote.api.SubscriptionInfo
import uz.clubtime.data.remote.api.TimeClubApi

data class SubscriptionState(val paidUntil: Instant? = null, val maxStations: Int = 0) {
    /** Writes need a subscription paid until a time after now. */
    fun canWrite(): Boolean = paidUntil != null && paidUntil > ServerClock.now()
}

/** The club's subscription as the cloud last told it; unpaid until the first refresh says otherwise. */
class SubscriptionManager(private val api: TimeClubApi) {
    private val _state = MutableStateFlow(SubscriptionState())
    val state: StateFlow<SubscriptionState> = _state.asStateFlow()

    /**
     * If pullSubscription throws, the exception propagates and the last state stays.
     */
    suspend fun refresh() {
        val info: SubscriptionInfo = api.pullSubscription()
        _state.value = SubscriptionState(info.paidUntil, info.maxStations)
    }
}
