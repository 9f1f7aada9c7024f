/*
 * Turns receipt data into printable form in two steps. render picks labels from a Strings instance
 * and rows from ReceiptData, and builds a RenderedReceipt with pixel sizes and paper offsets.
 * toEscPos flattens that receipt into text bytes between a start sequence and an end sequence. The
 * receipt language is chosen by ReceiptTemplate.receiptStrings and passed to render as the
 * Strings.
 */
package uz.clubtime.core.print

import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.util.formatMoney

/**
 * ESC_POS is the only value, which is also the stored preference's default.
 */
enum class PrinterLanguage { ESC_POS }

/**
 * Chooses how render turns the template's qrValue into the QR text.
 */
enum class QrKind { NONE, TELEGRAM, INSTAGRAM, URL }

/** The club's receipt settings: its language (null follows the app), the QR and the paper offsets. */
data class ReceiptTemplate(
    val language: String? = null,
    val qrKind: QrKind = QrKind.NONE,
    val qrValue: String = "",
    val autoPrint: Boolean = false,
    val leftOffsetDots: Int = 0,
    val tailFeedDots: Int = 120,
) {
    /**
     * A language of "ru" gives RuStrings; null or any code that matches no AppLanguage gives back
     * the app's strings.
     */
    fun receiptStrings(app: Strings): Strings =
        AppLanguage.entries.firstOrNull { it.code == language }?.let(::stringsFor) ?: app
}

/** What one receipt tells; an empty text or a zero amount leaves its row out. */
data class ReceiptData(
    val clubName: String,
    val stationName: String = "",
    val tariff: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val duration: String = "",
    val barTotal: Long = 0L,
    val discount: Long = 0L,
    val note: String = "",
    val paidCash: Long = 0L,
    val paidCashless: Long = 0L,
    val paidDebt: Long = 0L,
    val totalPaid: Long = 0L,
    val payMethod: String = "",
    val dateTime: String = "",
)

/** A receipt laid out for 80 mm paper, ready for raster or text printing. */
data class RenderedReceipt(
    val header: String,
    val headerPx: Int,
    val rows: List<Pair<String, String>>,
    val rowPx: Int,
    val total: Pair<String, String>?,
    val totalPx: Int,
    val extra: String,
    val footer: List<String>,
    val qrUrl: String,
    val qrCaption: String,
    val qrPx: Int,
    val columns: Int,
    private val leftOffset: Int,
    private val tailFeed: Int,
) {
    /**
     * The offsets are private, so callers read them through these functions; the printable width
     * is fixed at 576 dots for 80 mm paper.
     */
    fun leftOffsetDots(): Int = leftOffset
    fun printableDots(): Int = PRINTABLE_DOTS_80MM
    fun tailFeedDots(): Int = tailFeed

    private companion object {
        const val PRINTABLE_DOTS_80MM = 576
    }
}

/**
 * Rows keep this fixed order, and an empty text or zero amount is skipped. Amounts are tested with
 * != 0, so a negative discount still prints. The total row is always built, even for a zero total.
 */
fun render(template: ReceiptTemplate, data: ReceiptData, strings: Strings): RenderedReceipt {
    val rows = buildList {
        if (data.stationName.isNotEmpty()) add(strings.station to data.stationName)
        if (data.tariff.isNotEmpty()) add(strings.tariff to data.tariff)
        if (data.startTime.isNotEmpty()) add(strings.time to "${data.startTime} - ${data.endTime}")
        if (data.duration.isNotEmpty()) add(strings.duration to data.duration)
        if (data.barTotal != 0L) add(strings.barLabel to data.barTotal.formatMoney())
        if (data.discount != 0L) add(strings.discount to data.discount.formatMoney())
        if (data.payMethod.isNotEmpty()) add(strings.payMethod to data.payMethod)
        if (data.paidCash != 0L) add(strings.payCash to data.paidCash.formatMoney())
        if (data.paidCashless != 0L) add(strings.paidCashless to data.paidCashless.formatMoney())
        if (data.paidDebt != 0L) add(strings.debt to data.paidDebt.formatMoney())
    }
    // NONE gives an empty text, which later drops the QR caption and the QR line; TELEGRAM and
    // INSTAGRAM put a fixed prefix before qrValue; URL uses qrValue as it is.
    val qrUrl = when (template.qrKind) {
        QrKind.NONE -> ""
        QrKind.TELEGRAM -> "https://t.me/${template.qrValue}"
        QrKind.INSTAGRAM -> "https://instagram.com/${template.qrValue}"
        QrKind.URL -> template.qrValue
    }
    return RenderedReceipt(
        header = data.clubName, headerPx = 34,
        rows = rows, rowPx = 24,
        total = strings.total to data.totalPaid.formatMoney(), totalPx = 30,
        extra = data.note,
        footer = listOf(strings.thanks, data.dateTime).filter { it.isNotEmpty() },
        qrUrl = qrUrl, qrCaption = if (qrUrl.isEmpty()) "" else strings.qrCaption, qrPx = 232,
        columns = 48,
        leftOffset = template.leftOffsetDots, tailFeed = template.tailFeedDots,
    )
}

/** The receipt as plain ESC/POS text: each row's value pushed to the right edge of the columns. */
fun toEscPos(receipt: RenderedReceipt): ByteArray {
    val text = StringBuilder()
    // take cuts any line longer than the column count.
    fun line(s: String) = text.append(s.take(receipt.columns)).append('\n')
    // Pads the key to the columns minus the value's length, so the value ends at the right edge:
    // with 48 columns and "24 000", "Jami:" is padded to 42 characters. If key and value together
    // exceed 48, take cuts off the value's tail.
    fun row(k: String, v: String) = line("$k:".padEnd(receipt.columns - v.length) + v)
    // Centres the header: with 48 columns and an 11-character name it is padded to (48+11)/2 = 29
    // characters, which gives 18 leading spaces.
    line(receipt.header.uppercase().padStart((receipt.columns + receipt.header.length) / 2))
    receipt.rows.forEach { (k, v) -> row(k, v) }
    receipt.total?.let { (k, v) -> row(k, v) }
    if (receipt.extra.isNotBlank()) line(receipt.extra)
    receipt.footer.forEach(::line)
    if (receipt.qrUrl.isNotBlank()) line(receipt.qrUrl)
    val init = byteArrayOf(0x1B, 0x40)
    val feedAndCut = byteArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 0x01)
    // encodeToByteArray writes UTF-8, so non-ASCII letters such as Cyrillic go to the printer as
    // multi-byte sequences.
    return init + text.toString().encodeToByteArray() + feedAndCut
}
