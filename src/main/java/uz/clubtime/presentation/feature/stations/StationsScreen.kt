/*
 * Draws the stations screen from the view model's state and turns taps into StationsEvents sent to
 * it, so the composables keep only short-lived input text. A one-second ticker supplies the
 * current server time, which every card and sheet uses for durations, totals and cap deadlines.
 * The state selects at most one open sheet, plus blocking dialogs for a closed shift, an expired
 * subscription and a reservation clash. The manual-session dialog is opened by a local flag, and
 * its add buttons appear only after an overlap check for exactly the entered values comes back
 * clear.
 */
package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.CapType
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.presentation.components.CardAction
import uz.clubtime.presentation.components.MessageDialog
import uz.clubtime.presentation.components.NumberField
import uz.clubtime.presentation.components.SheetDialog
import uz.clubtime.presentation.feature.debts.DebtFields
import uz.clubtime.presentation.feature.debts.DebtForm
import uz.clubtime.presentation.feature.settings.ChoiceChip

/**
 * Uses the device time zone. The local time's string starts with "HH:MM", so taking five
 * characters drops any seconds; for example, 14:05:30 becomes 14:05.
 */
private fun hhmm(at: Instant): String = at.toLocalDateTime(TimeZone.currentSystemDefault()).time.toString().take(5)

/**
 * Counts whole minutes only, split into hours and zero-padded minutes. For example, 5,430,000 ms
 * is 90 minutes, shown as 1:30. Hours are not capped at 24.
 */
private fun duration(millis: Long): String = (millis / 60_000).let { "%d:%02d".format(it / 60, it % 60) }

/** Today's time "HH:MM" as an instant, or null when it isn't one. */
private fun todayAt(text: String): Instant? = runCatching {
    // Parses as an ISO local time, so "09:30" works and "9:30" yields null. Seconds are accepted.
    // The date is always the device's today.
    val at = java.time.LocalTime.parse(text).atDate(java.time.LocalDate.now()).atZone(java.time.ZoneId.systemDefault())
    // Converted through epoch milliseconds, so anything finer than a millisecond is dropped.
    Instant.fromEpochMilliseconds(at.toInstant().toEpochMilli())
}.getOrNull()

/**
 * Each state maps to its card buttons; a paused card offers no bar or reminder button.
 */
private fun actionsFor(state: SessionState): List<CardAction> = when (state) {
    SessionState.FREE -> listOf(CardAction.START)
    SessionState.ACTIVE -> listOf(CardAction.PAUSE, CardAction.STOP, CardAction.BAR, CardAction.REMINDER, CardAction.SESSION_CONTROLS)
    SessionState.PAUSED -> listOf(CardAction.RESUME, CardAction.STOP, CardAction.SESSION_CONTROLS)
}

/** The stations as tiles or one column, their sheets, and the dialogs that block a write. */
@Composable
fun StationsScreen(vm: StationsViewModel, s: Strings) {
    val st by vm.state.collectAsState()
    // Ticks every second while the screen is shown, recomposing whatever reads now. The first
    // value is available at once.
    val now by produceState(ServerClock.now()) { while (true) { delay(1_000); value = ServerClock.now() } }
    var manual by remember { mutableStateOf(false) }
    // One handler reference is passed down, so every child sends to the same place.
    val onEvent = vm::onEvent
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            ChoiceChip(s.viewTiles, st.viewMode == ViewMode.TILES) { onEvent(StationsEvent.SetViewMode(ViewMode.TILES)) }
            ChoiceChip(s.viewFokus, st.viewMode == ViewMode.FOKUS) { onEvent(StationsEvent.SetViewMode(ViewMode.FOKUS)) }
            Spacer(Modifier.weight(1f))
            OutlinedButton({ manual = true }) { Text(s.manualSession) }
        }
        // Tiles fill as many 280 dp columns as fit; focus mode uses one full-width column.
        val cells = if (st.viewMode == ViewMode.TILES) GridCells.Adaptive(280.dp) else GridCells.Fixed(1)
        LazyVerticalGrid(cells, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keyed by station id, so a card keeps its remembered state, including the plug
            // refresh effect, when the list reorders.
            items(st.stations, key = { it.id }) { StationCard(it, st, now, s, onEvent) }
        }
    }
    // Nothing shows if the sheet's station is no longer in the list.
    st.sheet?.let { sheet -> st.station(sheet.stationId)?.let { StationSheet(it, sheet.kind, st, now, s, onEvent) } }
    if (st.shiftBlocked) MessageDialog(s.shiftBlockedText, s.close) { onEvent(StationsEvent.DismissShiftBlocked) }
    if (st.subscriptionBlocked) MessageDialog(s.subExpiredText, s.close) { onEvent(StationsEvent.DismissSubBlocked) }
    // Three ways out: dismiss, start from the reservation, or start anyway. Each button only sends
    // its event.
    st.reservationWarning?.let { w ->
        SheetDialog("${s.reservationWarningText} ${w.reservation.name}, ${hhmm(w.reservation.at)}", s.close, { onEvent(StationsEvent.DismissReservationWarning) }) {
            Button({ onEvent(StationsEvent.ReservationStartFrom) }) { Text(s.startFromReservation) }
            OutlinedButton({ onEvent(StationsEvent.ReservationStartAnyway) }) { Text(s.startAnyway) }
        }
    }
    // Closing also sends ClearManualOverlap, so a reopened dialog does not start with an old
    // overlap warning.
    if (manual) ManualSessionDialog(st, s, onEvent) { manual = false; onEvent(StationsEvent.ClearManualOverlap) }
}

@Composable
private fun StationCard(station: Station, st: StationsState, now: Instant, s: Strings, onEvent: (StationsEvent) -> Unit) {
    val colors = AppTheme.colors
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(station.name, style = AppTheme.type.bodyStrong)
            val stateColor = when (station.state) {
                SessionState.FREE -> colors.free
                SessionState.ACTIVE -> colors.active
                SessionState.PAUSED -> colors.paused
            }
            // getValue throws when a key is missing, so every SessionState needs an entry in
            // s.states. The same rule applies to s.actions below.
            Text(s.states.getValue(station.state), color = stateColor, style = AppTheme.type.caption)
            station.session?.let {
                // The time shown is active time only, while the total is the session's charge at
                // now. Both refresh on each tick.
                Text("${duration(it.activeMillis(now))}   ${it.total(now).formatMoney()}", style = AppTheme.type.mono)
            }
            st.upcomingReservations[station.id]?.let {
                Text("${s.reserved}: ${it.name}, ${hhmm(it.at)}", color = colors.paused, style = AppTheme.type.caption)
            }
            station.plugDeviceId?.let { device ->
                LaunchedEffect(device) { onEvent(StationsEvent.RefreshPlug(device)) }
                // Nothing shows until the plug state for this device is known.
                st.plugStates[device]?.let { Text("${s.power}: ${if (it) "ON" else "OFF"}", style = AppTheme.type.caption) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                actionsFor(station.state).forEach { action ->
                    Button({ onEvent(StationsEvent.Action(station.id, action)) }) { Text(s.actions.getValue(action)) }
                }
            }
        }
    }
}

/** One dialog per [SheetKind], offering that sheet's choices for [station]. */
@Composable
private fun StationSheet(station: Station, kind: SheetKind, st: StationsState, now: Instant, s: Strings, onEvent: (StationsEvent) -> Unit) {
    val id = station.id
    val session = station.session
    // Keyed on the sheet kind, so switching kinds empties both fields. The same amount field
    // serves as a money cap or a discount depending on the kind.
    var amount by remember(kind) { mutableStateOf("") }
    var minutes by remember(kind) { mutableStateOf("") }
    SheetDialog(station.name, s.close, { onEvent(StationsEvent.DismissSheet) }) {
        when (kind) {
            SheetKind.START -> {
                NumberField(s.capAmount, amount) { amount = it }
                NumberField(s.capMinutes, minutes) { minutes = it }
                // The money cap wins when both fields parse. A time cap's deadline is now plus the
                // minutes; for example, 30 entered at 14:00 gives 14:30. If neither parses, the
                // cap is null.
                val cap = amount.toLongOrNull()?.let { Cap(CapType.MONEY, it, null, st.graceDefault) }
                    ?: minutes.toIntOrNull()?.let { Cap(CapType.TIME, null, now + it.minutes, st.graceDefault) }
                PlanType.entries.forEach { plan ->
                    Button({ onEvent(StationsEvent.StartSession(id, plan, cap)) }) { Text(s.planName(plan)) }
                }
            }
            SheetKind.CHECKOUT -> {
                // Starts from the auto-print setting. The flag sent is false whenever no printer
                // is set, whatever the box says.
                var print by remember { mutableStateOf(st.autoPrint) }
                val debt = remember { DebtForm() }
                // Here the amount field holds the discount; empty or unparsed text counts as 0.
                // The total shown subtracts it, so 25,000 less 5,000 shows 20,000.
                val discount = amount.toLongOrNull() ?: 0L
                session?.let { Text("${s.total}: ${(it.total(now) - discount).formatMoney()}", style = AppTheme.type.mono) }
                NumberField(s.discount, amount) { amount = it }
                if (st.hasPrinter) Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(print, { print = it }); Text(s.printReceipt)
                }
                DebtFields(debt, s)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    PayMethod.entries.forEach { method ->
                        Button({ onEvent(StationsEvent.Checkout(id, method, discount, print && st.hasPrinter, debt = debt.request())) }) {
                            Text(s.payName(method))
                        }
                    }
                }
            }
            SheetKind.BAR -> st.products.forEach { p ->
                TextButton({ onEvent(StationsEvent.AddBar(id, p.id, 1, p.sellPrice)) }) {
                    Text("${p.name} — ${p.sellPrice.formatMoney()} (${p.stock})")
                }
            }
            SheetKind.REMINDER -> {
                NumberField(s.capAmount, amount) { amount = it }
                NumberField(s.capMinutes, minutes) { minutes = it }
                Button({
                    // As in the start sheet, the money amount wins. If neither field parses, the
                    // tap does nothing.
                    amount.toLongOrNull()?.let { onEvent(StationsEvent.SetMoneyCap(id, it, st.graceDefault)) }
                        ?: minutes.toIntOrNull()?.let { onEvent(StationsEvent.SetTimeCap(id, now + it.minutes, st.graceDefault)) }
                }) { Text(s.apply) }
            }
            SheetKind.SESSION_CONTROLS -> FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Offered only while active, since a paused session cannot be paused again.
                if (station.state == SessionState.ACTIVE) OutlinedButton({ onEvent(StationsEvent.ShowPause(id)) }) { Text(s.actions.getValue(CardAction.PAUSE)) }
                OutlinedButton({ onEvent(StationsEvent.ShowPlan(id)) }) { Text(s.plan) }
                OutlinedButton({ onEvent(StationsEvent.ShowDiscount(id)) }) { Text(s.discount) }
                OutlinedButton({ onEvent(StationsEvent.ShowTransfer(id)) }) { Text(s.transfer) }
                OutlinedButton({ onEvent(StationsEvent.ShowRent(id)) }) { Text(s.rent) }
                // Shown only when the session has a cap, matching the extend sheet, which has no
                // buttons without one.
                if (session?.cap != null) OutlinedButton({ onEvent(StationsEvent.ShowExtend(id)) }) { Text(s.extend) }
                if (station.plugDeviceId != null) OutlinedButton({ onEvent(StationsEvent.ShowPower(id)) }) { Text(s.power) }
                // The label counts laps already taken, or 0 when there is no session.
                OutlinedButton({ onEvent(StationsEvent.AddLap(id)) }) { Text("${s.lap} (${session?.checkpoints?.size ?: 0})") }
                OutlinedButton({ onEvent(StationsEvent.UndoLap(id)) }) { Text(s.undoLap) }
                OutlinedButton({ onEvent(StationsEvent.VoidSession(id)) }) { Text(s.voidSession) }
            }
            SheetKind.RENT -> {
                st.rentalItems.forEach { item ->
                    TextButton({ onEvent(StationsEvent.AddRental(id, item.id, 1)) }) {
                        Text("${item.name} — ${item.price.formatMoney()} (${item.available})")
                    }
                }
                session?.rentals?.forEach { line ->
                    OutlinedButton({ onEvent(StationsEvent.EndRental(id, line.id)) }) { Text("✕ ${line.name} ×${line.qty}") }
                }
            }
            // Only free stations are offered as targets.
            SheetKind.TRANSFER -> st.stations.filter { it.state == SessionState.FREE }.forEach { to ->
                TextButton({ onEvent(StationsEvent.TransferTo(id, to.id)) }) { Text(to.name) }
            }
            SheetKind.DISCOUNT -> {
                NumberField(s.discount, amount) { amount = it }
                Button({ onEvent(StationsEvent.ApplyDiscount(id, amount.toLongOrNull() ?: 0L)) }) { Text(s.apply) }
            }
            SheetKind.PLAN -> PlanType.entries.forEach { plan ->
                Button({ onEvent(StationsEvent.ChangePlan(id, plan)) }) { Text(s.planName(plan)) }
            }
            // Offers fixed steps in the cap's own unit. Without a cap the sheet is empty.
            SheetKind.EXTEND -> when (session?.cap?.type) {
                CapType.TIME -> listOf(15, 30, 60).forEach { m ->
                    Button({ onEvent(StationsEvent.ExtendCap(id, addMinutes = m)) }) { Text("+$m min") }
                }
                CapType.MONEY -> listOf(10_000L, 20_000L, 50_000L).forEach { a ->
                    Button({ onEvent(StationsEvent.ExtendCap(id, addAmount = a)) }) { Text("+${a.formatMoney()}") }
                }
                null -> Unit
            }
            SheetKind.POWER -> station.plugDeviceId?.let { device ->
                Button({ onEvent(StationsEvent.SetPlugOptimistic(device, true)); onEvent(StationsEvent.SetPower(id, true)) }) { Text(s.powerOn) }
                OutlinedButton({ onEvent(StationsEvent.SetPlugOptimistic(device, false)); onEvent(StationsEvent.PowerOff(id)) }) { Text(s.powerOff) }
            }
            SheetKind.PAUSE -> Button({
                // Resumes, then closes the sheet straight away.
                onEvent(StationsEvent.Action(id, CardAction.RESUME)); onEvent(StationsEvent.DismissSheet)
            }) { Text(s.actions.getValue(CardAction.RESUME)) }
        }
    }
}

/** A session entered after the fact: its overlap with a closed one is checked before it is added. */
@Composable
private fun ManualSessionDialog(st: StationsState, s: Strings, onEvent: (StationsEvent) -> Unit, onClose: () -> Unit) {
    // Defaults to the first station. It is null only when there are no stations, which hides the
    // check button.
    var stationId by remember { mutableStateOf(st.stations.firstOrNull()?.id) }
    var from by remember { mutableStateOf("") }
    var to by remember { mutableStateOf("") }
    var total by remember { mutableStateOf("") }
    var plan by remember { mutableStateOf(PlanType.STANDARD) }
    // The exact values last sent for checking. The overlap result in the state applies only while
    // these still match the entered values.
    var checked by remember { mutableStateOf<List<Any>?>(null) }
    // Parsed on every recomposition; null until the text is a valid time.
    val start = todayAt(from)
    val end = todayAt(to)
    SheetDialog(s.manualSession, s.close, onClose) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            st.stations.forEach { ChoiceChip(it.name, it.id == stationId) { stationId = it.id } }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PlanType.entries.forEach { ChoiceChip(s.planName(it), it == plan) { plan = it } }
        }
        OutlinedTextField(from, { from = it }, label = { Text(s.from) }, singleLine = true)
        OutlinedTextField(to, { to = it }, label = { Text(s.to) }, singleLine = true)
        NumberField(s.total, total) { total = it }
        val target = stationId
        if (target != null && start != null && end != null) {
            OutlinedButton({
                onEvent(StationsEvent.CheckManualOverlap(target, start, end)); checked = listOf(target, start, end)
            }) { Text(s.check) }
            st.manualOverlap?.let { Text("${s.overlapFound}: ${hhmm(it.startedAt)}–${hhmm(it.endedAt)}", color = AppTheme.colors.danger) }
            st.overlapShiftStart?.let { Text("${s.beforeShift}: ${hhmm(it)}", color = AppTheme.colors.danger) }
            // Clear means the state reports neither an overlap with a closed session nor a start
            // before the shift.
            val clear = st.manualOverlap == null && st.overlapShiftStart == null
            // Changing the station, the start or the end after a check makes the list differ,
            // which hides the add buttons until the next check. Plan and total are not part of the
            // list.
            if (clear && checked == listOf(target, start, end)) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PayMethod.entries.forEach { method ->
                    Button({
                        // An empty or unparsed total is added as 0.
                        onEvent(StationsEvent.AddManualSession(target, start, end, plan, method, total.toLongOrNull() ?: 0L))
                        onClose()
                    }) { Text("${s.add}: ${s.payName(method)}") }
                }
            }
        }
    }
}
