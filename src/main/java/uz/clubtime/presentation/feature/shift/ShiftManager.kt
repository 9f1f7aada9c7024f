package uz.clubtime.presentation.feature.shift

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Instant
import uz.clubtime.core.util.ServerClock

/** The operator's shift: sessions start and sales are made only while one is open. */
class ShiftManager {
    /**
     * Null means no shift is open.
     */
    private val _startedAt = MutableStateFlow<Instant?>(null)
    val startedAt: StateFlow<Instant?> = _startedAt.asStateFlow()

    fun open() {
        // Opening while a shift is already open moves its start to now.
        _startedAt.value = ServerClock.now()
    }

    fun close() {
        _startedAt.value = null
    }
}
