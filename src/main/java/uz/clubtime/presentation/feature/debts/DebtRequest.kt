package uz.clubtime.presentation.feature.debts

/** The part of a payment a client owes, as entered at checkout. */
data class DebtRequest(val debtorId: String, val name: String, val phone: String, val amount: Long)
