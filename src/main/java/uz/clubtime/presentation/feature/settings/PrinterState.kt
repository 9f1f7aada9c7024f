/*
 * Immutable snapshot of printer settings, the receipt template and the last print outcome; every
 * field has a default, so PrinterState() is valid.
 */
package uz.clubtime.presentation.feature.settings

import uz.clubtime.core.print.PrinterLanguage
import uz.clubtime.core.print.ReceiptTemplate

data class PrinterState(
    val template: ReceiptTemplate = ReceiptTemplate(),
    val printerName: String? = null,
    val printerAddress: String? = null,
    val language: PrinterLanguage = PrinterLanguage.ESC_POS,
    val outcome: PrintOutcome? = null,
    val errorDetail: String? = null,
) {
    /**
     * Only the name decides; an address alone does not count as a printer.
     */
    val hasPrinter: Boolean get() = printerName != null
}
