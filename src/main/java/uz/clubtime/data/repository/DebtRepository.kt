/*
 * Keeps an in-memory list of debts as a StateFlow that observers collect; addDebt is its only
 * writer and appends one Debt per call, never merging or removing entries.
 */
package uz.clubtime.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Instant
import uz.clubtime.core.util.ServerClock
import uz.clubtime.domain.model.PayMethod

data class Debt(
    val debtorId: String,
    val debtorName: String,
    val debtorPhone: String,
    val amount: Long,
    val payMethod: PayMethod,
    val note: String,
    val sessionUid: String,
    val at: Instant,
)

/** Debts of clients who paid part later, kept in memory. */
class DebtRepository {
    private val _debts = MutableStateFlow<List<Debt>>(emptyList())
    val debts: StateFlow<List<Debt>> = _debts.asStateFlow()

    fun addDebt(
        debtorId: String,
        debtorName: String,
        debtorPhone: String,
        amount: Long,
        payMethod: PayMethod,
        note: String,
        sessionUid: String = "",
    ) {
        // update applies the append atomically, so concurrent calls do not lose entries; the time
        // is read from ServerClock when the call runs.
        _debts.update { it + Debt(debtorId, debtorName, debtorPhone, amount, payMethod, note, sessionUid, ServerClock.now()) }
    }
}
