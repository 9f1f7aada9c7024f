/*
 * Reads and writes each setting straight through the preferences node on every get and set, with
 * no cache, so two instances on the same node see each other's writes at once. A missing key
 * yields the default written in its getter. Nullable strings are removed rather than stored. The
 * receipt template is spread over six keys and rebuilt on each read, so changing it means setting
 * the whole template.
 */
package uz.clubtime.core.prefs

import java.util.prefs.Preferences
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.print.PrinterLanguage
import uz.clubtime.core.print.QrKind
import uz.clubtime.core.print.ReceiptTemplate

/** The program's settings, kept in [node] so that they survive a restart; tests hand in their own. */
class AppPreferences(private val node: Preferences = Preferences.userRoot().node("uz/clubtime")) {
    /**
     * An unknown or missing code falls back to UZ; a stored "en", for example, reads as UZ.
     */
    var language: AppLanguage
        get() = AppLanguage.entries.firstOrNull { it.code == node.get("language", null) } ?: AppLanguage.UZ
        set(v) = node.put("language", v.code)

    /**
     * Setting null removes the key, so the next read gives null again.
     */
    var printerName: String?
        get() = node.get("printerName", null)
        set(v) = putOrRemove("printerName", v)

    /** "host:port" of a network ESC/POS printer, or null when none is set up. */
    var printerAddress: String?
        get() = node.get("printerAddress", null)
        set(v) = putOrRemove("printerAddress", v)

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a PrinterLanguage
     * constant; ESC_POS is the only one and the default.
     */
    var printerLanguage: PrinterLanguage
        get() = PrinterLanguage.valueOf(node.get("printerLanguage", PrinterLanguage.ESC_POS.name))
        set(v) = node.put("printerLanguage", v.name)

    /**
     * Defaults here match ReceiptTemplate's own: no language, no QR, empty value, no auto print,
     * offset 0 and tail feed 120.
     */
    var receiptTemplate: ReceiptTemplate
        get() = ReceiptTemplate(
            language = node.get("receiptLanguage", null),
            qrKind = QrKind.valueOf(node.get("qrKind", QrKind.NONE.name)),
            qrValue = node.get("qrValue", ""),
            autoPrint = node.getBoolean("autoPrint", false),
            leftOffsetDots = node.getInt("leftOffsetDots", 0),
            tailFeedDots = node.getInt("tailFeedDots", 120),
        )
        set(v) {
            // A null language removes the key, so the getter returns null and receipts follow the
            // app language.
            putOrRemove("receiptLanguage", v.language)
            node.put("qrKind", v.qrKind.name)
            node.put("qrValue", v.qrValue)
            node.putBoolean("autoPrint", v.autoPrint)
            node.putInt("leftOffsetDots", v.leftOffsetDots)
            node.putInt("tailFeedDots", v.tailFeedDots)
        }

    var notifSale: Boolean
        get() = node.getBoolean("notifSale", true)
        set(v) = node.putBoolean("notifSale", v)

    var stationsFokus: Boolean
        get() = node.getBoolean("stationsFokus", false)
        set(v) = node.putBoolean("stationsFokus", v)

    /** Minutes before a cap runs out that its reminder is due. */
    var reminderLead: Int
        get() = node.getInt("reminderLead", 5)
        set(v) = node.putInt("reminderLead", v)

    /** Minutes a reservation is held past its time before the station counts as free. */
    var reservationGraceMin: Int
        get() = node.getInt("reservationGraceMin", 15)
        set(v) = node.putInt("reservationGraceMin", v)

    var analyticsFirstTable: Boolean
        get() = node.getBoolean("analyticsFirstTable", false)
        set(v) = node.putBoolean("analyticsFirstTable", v)

    /**
     * Counter that ReviewPrompt raises after each closed session.
     */
    var closedSessions: Int
        get() = node.getInt("closedSessions", 0)
        set(v) = node.putInt("closedSessions", v)

    var reviewAsked: Boolean
        get() = node.getBoolean("reviewAsked", false)
        set(v) = node.putBoolean("reviewAsked", v)

    /**
     * Preferences.put throws NullPointerException for a null value, so null is written as a
     * removal.
     */
    private fun putOrRemove(key: String, value: String?) {
        if (value == null) node.remove(key) else node.put(key, value)
    }
}
