/*
 * Turns a session and its checkout inputs into ReceiptData with the same sums stopSession records:
 * the session total less the checkout discount, with both discounts added together. Times are
 * shown in the given zone.
 */
package uz.clubtime.domain.usecase

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.print.ReceiptData
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.Station

/** Fills a receipt for a session being checked out at [now] with the checkout's [discount]. */
class BuildReceiptUseCase {
    operator fun invoke(
        station: Station,
        session: Session,
        now: Instant,
        discount: Long,
        payMethod: PayMethod,
        strings: Strings,
        zone: TimeZone,
    ): ReceiptData {
        val total = session.total(now) - discount
        // Whole minutes played without pauses, rounded down: 5,430,000 ms is 90 minutes, shown as
        // 1:30. Start and end are wall-clock times, so they can span longer than this duration.
        val minutes = session.activeMillis(now) / 60_000
        val end = now.toLocalDateTime(zone)
        return ReceiptData(
            clubName = strings.receiptTitle,
            stationName = station.name,
            tariff = strings.planName(session.plan),
            startTime = session.startedAt.toLocalDateTime(zone).hhmm(),
            endTime = end.hhmm(),
            duration = "%d:%02d".format(minutes / 60, minutes % 60),
            barTotal = session.barTotal(),
            discount = session.discount + discount,
            paidCash = if (payMethod == PayMethod.CASH) total else 0L,
            paidCashless = if (payMethod == PayMethod.CASH) 0L else total,
            totalPaid = total,
            payMethod = strings.payName(payMethod),
            dateTime = "${end.date} ${end.hhmm()}",
        )
    }

    /**
     * Zero-pads hour and minute, so 9:05 reads 09:05.
     */
    private fun LocalDateTime.hhmm() = "%02d:%02d".format(hour, minute)
}
