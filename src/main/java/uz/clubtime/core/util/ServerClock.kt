package uz.clubtime.core.util

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** The clock the sessions, reservations and shifts are measured against. */
object ServerClock {
    /**
     * Reads the local system clock; no server offset is applied.
     */
    fun now(): Instant = Clock.System.now()
}
