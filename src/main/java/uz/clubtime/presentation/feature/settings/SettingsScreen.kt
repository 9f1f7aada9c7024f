/*
 * Lets the operator choose the receipt template options and the printer, and send a test receipt.
 * The template lives in one remembered state that is written back to the preferences whenever it
 * changes. Printer name and address are written to the preferences inside each field's change
 * handler and mirrored into a local PrinterState. A test print works on a copy of that state
 * carrying the current template, suspends while the printer call runs, and returns a state whose
 * outcome is shown under the button.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.print.PrinterBridge
import uz.clubtime.core.print.ReceiptData
import uz.clubtime.core.print.render
import uz.clubtime.core.print.toPrintBytes
import uz.clubtime.core.theme.AppTheme

/** Renders a sample receipt and sends it to the printer; the outcome goes into the state. */
internal suspend fun testPrint(printer: PrinterBridge, state: PrinterState, app: Strings): PrinterState {
    // With no address the printer is not called. Any earlier error detail is cleared, so only the
    // outcome shows.
    val address = state.printerAddress ?: return state.copy(outcome = PrintOutcome.NO_PRINTER, errorDetail = null)
    val s = state.template.receiptStrings(app)
    // Fixed sample values, labelled with the template's own receipt strings rather than the app's.
    val sample = ReceiptData(
        clubName = s.receiptTitle, stationName = "PC 1", tariff = s.planStandard, duration = "1:00",
        paidCash = 12_000, totalPaid = 12_000, payMethod = s.payCash, note = s.testPrint,
    )
    // The template, sample and strings are rendered, then encoded for the printer language before
    // sending. printRaw returns a Result instead of throwing.
    val result = printer.printRaw(address, render(state.template, sample, s).toPrintBytes(state.language))
    // On success errorDetail becomes null, because exceptionOrNull gives null.
    return state.copy(
        outcome = if (result.isSuccess) PrintOutcome.SENT else PrintOutcome.FAILED,
        errorDetail = result.exceptionOrNull()?.message,
    )
}

/** The receipt and printer settings; every change is saved to [prefs] at once. */
@Composable
fun SettingsScreen(prefs: AppPreferences, printer: PrinterBridge, s: Strings) {
    val tpl = remember { mutableStateOf(prefs.receiptTemplate) }
    // Runs after each change of the template value, so every chip, field and checkbox edit reaches
    // the preferences with no save step.
    LaunchedEffect(tpl.value) { prefs.receiptTemplate = tpl.value }
    var printerState by remember {
        // Read from the preferences once. Later edits update both the preferences and this copy.
        mutableStateOf(PrinterState(tpl.value, prefs.printerName, prefs.printerAddress, prefs.printerLanguage))
    }
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(s.receiptLanguage, style = AppTheme.type.bodyStrong)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { LanguageChips(s, tpl) }
        Text(s.qrKind, style = AppTheme.type.bodyStrong)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { QrKindChips(s, tpl) }
        OutlinedTextField(tpl.value.qrValue, { tpl.onTemplateChange(tpl.value.copy(qrValue = it)) }, label = { Text(s.qrValue) }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(tpl.value.autoPrint, { tpl.onTemplateChange(tpl.value.copy(autoPrint = it)) })
            Text(s.autoPrint)
        }
        OutlinedTextField(printerState.printerName.orEmpty(), {
            // The state takes the value read back from prefs after the write. A blank name is
            // therefore stored as null, and orEmpty turns it back into an empty field.
            prefs.printerName = it.ifBlank { null }
            printerState = printerState.copy(printerName = prefs.printerName)
        }, label = { Text(s.printerName) }, singleLine = true)
        OutlinedTextField(printerState.printerAddress.orEmpty(), {
            // The address is trimmed before saving and the field shows the value read back, so
            // leading or trailing spaces vanish as they are typed.
            prefs.printerAddress = it.trim().ifBlank { null }
            printerState = printerState.copy(printerAddress = prefs.printerAddress)
        }, label = { Text(s.printerAddress) }, singleLine = true)
        // The current template is copied in at click time, because printerState holds only the
        // template from when the screen opened.
        Button({ scope.launch { printerState = testPrint(printer, printerState.copy(template = tpl.value), s) } }) { Text(s.testPrint) }
        printerState.outcome?.let { outcome ->
            val text = when (outcome) {
                PrintOutcome.SENT -> s.printSent
                PrintOutcome.FAILED -> s.printFailed
                PrintOutcome.NO_PRINTER -> s.noPrinter
            }
            // Example: a failed print with the message "timeout" reads as the failed text, a
            // colon, then "timeout". A null detail adds nothing.
            Text(listOfNotNull(text, printerState.errorDetail).joinToString(": "))
        }
    }
}
