package uz.clubtime.data.sync

import uz.clubtime.data.remote.api.TimeClubApi

/** Whether this device may write, as the cloud last said; writes are allowed until it says no. */
class ControlManager(private val api: TimeClubApi) {
    @Volatile private var allowed = true

    fun allowWrite(): Boolean = allowed

    suspend fun refresh() {
        // If the call throws, the last value stays.
        allowed = api.pullWriteAllowed()
    }
}
