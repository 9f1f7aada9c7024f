package uz.clubtime.presentation.feature.settings

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uz.clubtime.core.print.ReceiptTemplate

/** What the last test print did. */
enum class PrintOutcome { SENT, FAILED, NO_PRINTER }

@Composable
internal fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The chip shows as selected only by the flag passed in. A tap just calls onClick.
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

/** Takes the chosen template; the settings screen saves each new value to the preferences. */
internal fun MutableState<ReceiptTemplate>.onTemplateChange(t: ReceiptTemplate) {
    // Setting an equal template notifies nothing, so the screen's save effect does not run again.
    value = t
}
