package uz.clubtime.presentation.feature.debts

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.NumberField

/** The optional debt of a checkout: a request only once a name and an amount are filled in. */
class DebtForm {
    var name by mutableStateOf("")
    var phone by mutableStateOf("")
    var amount by mutableStateOf("")

    /** The debtor is known by phone, or by name when no phone is given. */
    fun request(): DebtRequest? {
        // The amount must parse as a whole number above zero, so "", "0", "-5" and "1.5" all give
        // no request.
        val sum = amount.toLongOrNull()?.takeIf { it > 0 } ?: return null
        if (name.isBlank()) return null
        // The debtor id is the phone, or the name when the phone is blank. Two debtors with the
        // same name and no phone share one id.
        return DebtRequest(phone.ifBlank { name }, name, phone, sum)
    }
}

@Composable
fun DebtFields(form: DebtForm, s: Strings) {
    OutlinedTextField(form.name, { form.name = it }, label = { Text(s.debtorName) }, singleLine = true)
    OutlinedTextField(form.phone, { form.phone = it }, label = { Text(s.debtorPhone) }, singleLine = true)
    NumberField(s.debtAmount, form.amount) { form.amount = it }
}
