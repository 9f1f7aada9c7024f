package uz.clubtime.presentation.feature.stations

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import uz.clubtime.core.analytics.Analytics
import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.notify.Notifier
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.print.PrinterBridge
import uz.clubtime.core.print.ReceiptData
import uz.clubtime.core.print.render
import uz.clubtime.core.print.toPrintBytes
import uz.clubtime.core.review.ReviewPrompt
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.local.NotificationLocalDataSource
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.repository.RentalRepository
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.tuya.PlugController
import uz.clubtime.data.tuya.TuyaClient
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.CapType
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.BuildReceiptUseCase
import uz.clubtime.domain.usecase.CapRules
import uz.clubtime.domain.usecase.CheckWritePolicyUseCase
import uz.clubtime.domain.usecase.ReservationRules
import uz.clubtime.domain.usecase.WriteContext
import uz.clubtime.domain.usecase.WriteDecision
import uz.clubtime.domain.usecase.WriteRequirements
import uz.clubtime.presentation.components.CardAction
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

class StationsViewModel(
    private val repo: StationRepository,
    private val productRepo: ProductRepository,
    private val notifier: Notifier,
    private val prefs: AppPreferences,
    private val notifications: NotificationLocalDataSource,
    private val subscription: SubscriptionManager,
    private val syncManager: SyncManager,
    private val printer: PrinterBridge,
    private val shiftManager: ShiftManager,
    private val control: ControlManager,
    private val tuya: TuyaClient,
    private val plugs: PlugController,
    private val reservations: ReservationRepository,
    private val rentals: RentalRepository,
    private val review: ReviewPrompt,
    private val debts: DebtRepository,
) : MviViewModel<StationsState, StationsEvent>(
    StationsState(
        hasPrinter = prefs.printerAddress != null,
        autoPrint = prefs.receiptTemplate.autoPrint,
        graceDefault = prefs.reminderLead,
        viewMode = if (prefs.stationsFokus) ViewMode.FOKUS else ViewMode.TILES,
    )
) {
    private val writePolicy = CheckWritePolicyUseCase()
    private val buildReceipt = BuildReceiptUseCase()
    private var lastOutOfStockAt = 0L

    init {
        // Periodic tick so the upcoming reservations are re-evaluated against the clock.
        val tick = flow {
            // The loop ends only when collection is cancelled, which collectWhileObserved
            // controls.
            while (true) {
                emit(Unit)
                delay(60_000)
            }
        }
        // combine re-emits on either source, so the list is re-ranked at least once a minute even
        // when reservations do not change; the first tick emits at once.
        combine(reservations.items, tick) { items, _ -> items }
            .collectWhileObserved { upcoming ->
                setState { copy(
                    upcomingReservations = ReservationRules.nextByStation(
                        upcoming, ServerClock.now(), prefs.reservationGraceMin,
                    ),
                    graceMin = prefs.reservationGraceMin,
                ) }
            }
        rentals.observeItems().collectWhileObserved { setState { copy(rentalItems = it) } }
        repo.observeStations().collectWhileObserved { setState { copy(stations = it, loaded = true) } }
        repo.observeTypes().collectWhileObserved { setState { copy(types = it) } }
        repo.observeDesigns().collectWhileObserved { setState { copy(designs = it) } }
        productRepo.observeProducts().collectWhileObserved { setState { copy(products = it) } }
        productRepo.observeCategories().collectWhileObserved { setState { copy(productCategories = it) } }
        // Both syncs start in parallel and their failures are not handled here; the observed flows
        // keep showing local data.
        viewModelScope.launch { repo.sync() }
        viewModelScope.launch { productRepo.sync() }
    }

    /**
     * Counts every non-FREE station, paused ones included.
     */
    val busyCount: Int get() = current.stations.count { it.state != SessionState.FREE }

    /** Soft reservation gate. Returns true to proceed with the start, false if the event was
     *  parked in [StationsState.reservationWarning] and the caller must NOT start now. Operator
     *  can confirm "Start anyway" to re-fire with `force = true`, or start against the
     *  reservation ([StationsEvent.ReservationStartFrom]). */
    private fun reservationGate(stationId: String, pending: StationsEvent): Boolean {
        // A null warning means no reservation conflicts, so the start proceeds.
        val r = ReservationRules.warningFor(
            reservations.items.value, stationId, ServerClock.now(), prefs.reservationGraceMin,
        ) ?: return true
        // The original event is kept so that confirming can re-dispatch it unchanged apart from
        // force.
        setState { copy(reservationWarning = ReservationWarning(stationId, r, pending)) }
        return false
    }

    private fun promptSync() {
        // Failures are swallowed; the periodic sync retries later.
        viewModelScope.launch { runCatching { syncManager.syncNow() } }
    }

    /** Assemble a [ReceiptData] snapshot from the current station + a prospective checkout.
     *  Returns null if the station or its session can't be found. */
    private fun buildReceiptData(event: StationsEvent.Checkout): ReceiptData? {
        val station = current.stations.firstOrNull { it.id == event.stationId } ?: return null
        val session = station.session ?: return null
        return buildReceipt(
            station,
            session,
            ServerClock.now(),
            event.discount,
            event.payMethod,
            prefs.receiptTemplate.receiptStrings(stringsFor(prefs.language)),
            TimeZone.currentSystemDefault(),
        )
    }

    /** Render + print off the calling thread; failures emit a snackbar but never block. */
    private fun printReceipt(data: ReceiptData) {
        // With no printer address configured, nothing is printed and no message is shown.
        val addr = prefs.printerAddress ?: return
        val template = prefs.receiptTemplate
        val rendered = render(template, data, template.receiptStrings(stringsFor(prefs.language)))
        viewModelScope.launch {
            runCatching {
                // getOrThrow turns a failed print result into an exception, so both thrown and
                // returned failures reach onFailure.
                printer.printRaw(addr, rendered.toPrintBytes(prefs.printerLanguage)).getOrThrow()
            }.onFailure { notify(UserMessage.PRINT_FAILED) }
        }
    }

    /** Consult the write policy to decide whether a write is permitted; a refusal is
     *  surfaced as a blocked flag or a message. */
    private fun allow(needsShift: Boolean = false, needsActiveSub: Boolean = false, addingStations: Int = 0): Boolean =
        when (writePolicy(
            WriteContext(
                shiftManager.startedAt.value != null,
                subscription.state.value.canWrite(),
                state.value.stations.size,
                subscription.state.value.maxStations,
            ),
            WriteRequirements(needsShift, needsActiveSub, addingStations),
        )) {
            is WriteDecision.Allowed -> true
            is WriteDecision.ShiftClosed -> { setState { copy(shiftBlocked = true) }; false }
            is WriteDecision.SubscriptionExpired -> { setState { copy(subscriptionBlocked = true) }; false }
            is WriteDecision.StationLimitReached -> { notify(UserMessage.SUB_LIMIT); false }
        }

    /** Events that write or open a write sheet; they are dropped when [ControlManager]
     *  does not allow writes. */
    private fun isWriteIntent(event: StationsEvent): Boolean = when (event) {
        is StationsEvent.StartSession, is StationsEvent.Pause, is StationsEvent.Checkout,
        is StationsEvent.SetMoneyCap, is StationsEvent.SetTimeCap, is StationsEvent.AddBar,
        is StationsEvent.ChangePlan, is StationsEvent.ShowDiscount, is StationsEvent.ShowPlan,
        is StationsEvent.ShowStart, is StationsEvent.ShowExtend, is StationsEvent.ExtendCap,
        is StationsEvent.ShowPause, is StationsEvent.ShowPower, is StationsEvent.ApplyDiscount,
        is StationsEvent.PowerOff, is StationsEvent.SetPower,
        is StationsEvent.ShowRent, is StationsEvent.AddRental, is StationsEvent.EndRental,
        is StationsEvent.ShowTransfer, is StationsEvent.TransferTo,
        is StationsEvent.AddLap, is StationsEvent.UndoLap,
        is StationsEvent.StartAt, is StationsEvent.VoidSession, is StationsEvent.AddManualSession,
        StationsEvent.ReservationStartAnyway, StationsEvent.ReservationStartFrom -> true
        is StationsEvent.Action -> event.action == CardAction.RESUME || event.action == CardAction.PAUSE
        else -> false
    }

    /** Whether the event changes session state, so it is pushed right away instead of
     *  waiting for the periodic sync. */
    private fun changesSession(event: StationsEvent): Boolean = when (event) {
        is StationsEvent.StartSession, is StationsEvent.Checkout, is StationsEvent.Pause,
        is StationsEvent.AddBar, is StationsEvent.ChangePlan, is StationsEvent.ApplyDiscount,
        is StationsEvent.SetMoneyCap, is StationsEvent.SetTimeCap, is StationsEvent.ExtendCap,
        is StationsEvent.AddRental, is StationsEvent.EndRental,
        is StationsEvent.TransferTo, is StationsEvent.AddLap, is StationsEvent.UndoLap,
        StationsEvent.ReservationStartAnyway, StationsEvent.ReservationStartFrom -> true
        is StationsEvent.Action -> event.action == CardAction.RESUME || event.action == CardAction.STOP
        else -> false
    }

    override fun onEvent(event: StationsEvent) {
        // Write intents are dropped silently when ControlManager refuses writes; no state change,
        // no sync and no message follow.
        if (isWriteIntent(event) && !control.allowWrite()) return
        // Reservation warning gate — intercept session-start events. Reservation
        // flows that already carry a resolved reservation (ReservationStartFrom) skip the gate.
        when (event) {
            is StationsEvent.StartSession -> if (!event.force && !reservationGate(event.stationId, event)) return
            is StationsEvent.StartAt -> if (!event.force && !reservationGate(event.stationId, event)) return
            else -> Unit
        }
        // Flush-now: push session-state mutations right away.
        if (changesSession(event)) viewModelScope.launch {
            // The short delay gives the launched write a head start before the immediate sync;
            // because both run as separate coroutines, the order is not guaranteed, and the
            // periodic sync remains the fallback.
            delay(400)
            runCatching { syncManager.syncNow() }
        }
        when (event) {
            is StationsEvent.RefreshPlug -> viewModelScope.launch {
                // A null reading leaves the cached plug state untouched instead of clearing it.
                val on = plugs.isOn(event.deviceId) { id -> tuya.isOn(id) } ?: return@launch
                setState { copy(plugStates = plugStates + (event.deviceId to on)) }
            }

            is StationsEvent.SetPlugOptimistic ->
                setState { copy(plugStates = plugStates + (event.deviceId to event.on)) }

            is StationsEvent.CheckManualOverlap -> viewModelScope.launch {
                val overlap = runCatching {
                    // A lookup failure is treated as no overlap.
                    repo.findOverlappingSession(event.stationId, event.from, event.to)
                }.getOrNull()
                // Shift boundary: flag a manual session that would start
                // before the current shift opened.
                val shiftStart = shiftManager.startedAt.value
                setState {
                    copy(
                        manualOverlap = overlap,
                        overlapShiftStart = if (shiftStart != null && event.from < shiftStart) shiftStart else null,
                    )
                }
            }

            StationsEvent.ClearManualOverlap ->
                setState { copy(manualOverlap = null, overlapShiftStart = null) }

            // View mode is a local preference — it is stored in prefs.
            is StationsEvent.SetViewMode -> {
                // Persisted first so the chosen mode survives a restart; the initial state reads
                // the same flag.
                prefs.stationsFokus = event.mode == ViewMode.FOKUS
                setState { copy(viewMode = event.mode) }
            }

            is StationsEvent.DismissSheet -> setState { copy(sheet = null) }

            is StationsEvent.Action -> handleAction(event.stationId, event.action)

            is StationsEvent.DismissShiftBlocked -> setState { copy(shiftBlocked = false) }
            is StationsEvent.DismissSubBlocked -> setState { copy(subscriptionBlocked = false) }

            is StationsEvent.StartSession -> viewModelScope.launch {
                if (!allow(needsShift = true, needsActiveSub = true)) return@launch
                val result = repo.startSession(event.stationId, event.plan)
                // A cap (time available / spend limit) is part of the plan-selection sheet; if the
                // operator set one, apply it now that the session exists.
                if (result is AppResult.Success && event.cap != null) {
                    // The cap is set only when the start succeeded, because a cap needs an
                    // existing session; a cap failure is not reported.
                    repo.setCap(event.stationId, event.cap)
                }
                // Close the sheet on the operator's choice; surface errors via a snackbar.
                setState { copy(sheet = null) }
                // Flush-now; the periodic loop remains the fallback.
                if (result is AppResult.Success) promptSync()
                // Analytics: no table names in props — plan + limit flag only.
                if (result is AppResult.Success) {
                    // Only the plan name and a boolean cap flag are sent, never station
                    // identifiers.
                    Analytics.event("table_start", mapOf("plan" to event.plan.name.lowercase(), "limit" to (event.cap != null)))
                    // The first-table event fires once per install because the flag is persisted
                    // in prefs before the event is sent.
                    if (!prefs.analyticsFirstTable) {
                        prefs.analyticsFirstTable = true
                        Analytics.event("first_table")
                    }
                }
                notify(result, UserMessage.SESSION_STARTED)
            }

            // Reservation warning gate.
            StationsEvent.DismissReservationWarning -> setState { copy(reservationWarning = null) }
            StationsEvent.ReservationStartAnyway -> {
                val dialog = current.reservationWarning ?: return
                setState { copy(reservationWarning = null) }
                // Re-dispatching with force = true makes onEvent skip reservationGate for
                // StartSession and StartAt; the write-intent check and the flush-now sync still
                // run again for the re-fired event. Any other parked event is dropped.
                when (val pending = dialog.pending) {
                    is StationsEvent.Action -> onEvent(pending.copy(force = true))
                    is StationsEvent.StartSession -> onEvent(pending.copy(force = true))
                    is StationsEvent.StartAt -> onEvent(pending.copy(force = true))
                    else -> Unit
                }
            }
            StationsEvent.ReservationStartFrom -> viewModelScope.launch {
                val dialog = current.reservationWarning ?: return@launch
                setState { copy(reservationWarning = null) }
                // The warning is cleared before the policy check, so a refused write still closes
                // the dialog rather than leaving it parked.
                if (!allow(needsShift = true, needsActiveSub = true)) return@launch
                // Pull plan/cap from the parked StartSession/StartAt; default to VIP otherwise.
                val plan = when (val p = dialog.pending) {
                    is StationsEvent.StartSession -> p.plan
                    is StationsEvent.StartAt -> p.plan
                    else -> PlanType.VIP
                }
                val startedAt = when (val p = dialog.pending) {
                    is StationsEvent.StartAt -> p.startedAt
                    else -> null
                }
                // Shift boundary, as in the direct StartAt path.
                val shiftStart = shiftManager.startedAt.value
                if (shiftStart != null && startedAt != null && startedAt < shiftStart) {
                    setState { copy(overlapShiftStart = shiftStart) }
                    return@launch
                }
                val cap = when (val p = dialog.pending) {
                    is StationsEvent.StartSession -> p.cap
                    else -> null
                }
                // The reservation id is passed so the started session is linked to the reservation
                // that was warned about; startedAt is non-null only when the parked event was a
                // back-dated StartAt.
                val result = repo.startSession(dialog.stationId, plan, startedAt, dialog.reservation.id)
                // On failure nothing else runs: the cap is not set, the reservation is not marked
                // arrived and the sheet stays open, so the operator can retry.
                if (result !is AppResult.Success) {
                    notify(result, UserMessage.SESSION_STARTED)
                    return@launch
                }
                // Cap is applied after repo commit (mirrors the StartSession branch above).
                if (cap != null) repo.setCap(dialog.stationId, cap)
                // Mark the consumed reservation as arrived locally, ahead of the next sync.
                reservations.markArrivedLocally(dialog.reservation.id)
                setState { copy(sheet = null) }
                promptSync()
                notify(result, UserMessage.SESSION_STARTED)
            }

            is StationsEvent.Pause -> launchThenDismiss(UserMessage.SAVED) {
                repo.pauseSession(event.stationId)
            }

            is StationsEvent.Checkout -> {
                // Snapshot the receipt inputs before the session is closed. Null-on-missing is
                // fine — print is best-effort; it can't block closing the session.
                val receiptData = if (event.printReceipt) buildReceiptData(event) else null
                // Snapshot the station before stopSession: it is needed to attribute the
                // debt record to the right session.
                val closingStation = current.stations.firstOrNull { it.id == event.stationId }
                launchThenDismiss(UserMessage.PAYMENT_ACCEPTED) {
                    val r = repo.stopSession(event.stationId, event.payMethod, event.discount, clientEndedAt = event.endedAt)
                    // Create the debt only after the close succeeded.
                    val pendingDebt = event.debt
                    // The debt is written only after a successful close; runCatching keeps a debt
                    // failure from changing the checkout result r that drives the message and
                    // sheet, and the failure is reported on its own.
                    if (r is AppResult.Success && pendingDebt != null) {
                        runCatching {
                            debts.addDebt(
                                pendingDebt.debtorId, pendingDebt.name,
                                pendingDebt.phone, pendingDebt.amount,
                                event.payMethod,
                                closingStation?.name.orEmpty(),
                                closingStation?.session?.uid.orEmpty(),
                            )
                        }.onFailure { notify(UserMessage.ERROR_GENERIC) }
                    }
                    // Flush-now: a closed session must reach a teammate's screen immediately.
                    promptSync()
                    // Printing happens only on success and is launched separately, so a slow or
                    // failing printer never delays the PAYMENT_ACCEPTED message.
                    if (r is AppResult.Success && receiptData != null) printReceipt(receiptData)
                    // Review prompt after a successful close.
                    if (r is AppResult.Success) review.afterSessionClosed()
                    // The stopSession result, not the debt or print outcome, decides whether the
                    // sheet closes.
                    r
                }
            }

            // Void the running session; a failure is reported as VOID_HAS_BAR.
            // Flush-now: a voided session must not linger "active".
            is StationsEvent.VoidSession -> launchThenDismiss(UserMessage.SESSION_VOIDED, UserMessage.VOID_HAS_BAR) {
                val r = repo.voidSession(event.stationId)
                if (r is AppResult.Success) promptSync()
                r
            }

            // Shift boundary: reject a manual session that starts before the open shift;
            // a failed insert is reported as TOO_OLD.
            is StationsEvent.AddManualSession -> {
                val shiftStart = shiftManager.startedAt.value
                // A manual session that starts exactly at the shift start is accepted; only
                // strictly earlier ones are flagged. With no open shift, no boundary applies.
                if (shiftStart != null && event.startedAt < shiftStart) {
                    setState { copy(overlapShiftStart = shiftStart) }
                } else launchThenDismiss(UserMessage.SESSION_ADDED, UserMessage.TOO_OLD) {
                    val r = repo.addManualSession(event.stationId, event.startedAt, event.endedAt, event.plan, event.payMethod, event.total)
                    // Flush-now: a back-dated entry must reach the cloud + teammates now.
                    promptSync()
                    r
                }
            }

            // Starts a session with a back-dated clock.
            is StationsEvent.StartAt -> viewModelScope.launch {
                if (!allow(needsShift = true, needsActiveSub = true)) return@launch
                // Shift boundary: no session may start before the open shift.
                val shiftStart = shiftManager.startedAt.value
                // Checked after allow(), which already requires an open shift; the null guard
                // still covers the shift closing between the two reads.
                if (shiftStart != null && event.startedAt < shiftStart) {
                    setState { copy(overlapShiftStart = shiftStart) }
                    return@launch
                }
                val r = repo.startSession(event.stationId, event.plan, event.startedAt)
                // Only failures are reported; StartAt shows no success message and does not close
                // the sheet.
                notifyIfFailed(r)
            }

            is StationsEvent.SetMoneyCap -> launchThenDismiss(UserMessage.REMINDER_SET) {
                repo.setCap(event.stationId, Cap(CapType.MONEY, event.amount, null, event.leadMinutes))
            }

            is StationsEvent.SetTimeCap -> launchThenDismiss(UserMessage.REMINDER_SET) {
                repo.setCap(event.stationId, Cap(CapType.TIME, null, event.until, event.leadMinutes))
            }

            is StationsEvent.AddBar -> viewModelScope.launch {
                if (!allow(needsActiveSub = true)) return@launch
                val r = repo.addBarLine(event.stationId, event.productId, event.qty, event.unitPrice)
                // Out-of-stock gets a message, throttled so rapid tapping can't stack
                // the same transient message.
                if (r is AppResult.Error && r.message.startsWith("Out of stock")) {
                    // Example: taps at 1000 ms and 2000 ms show one message; a tap at 3600 ms
                    // shows another, since 3600 - 1000 > 2500. The stamp only advances when a
                    // message is shown.
                    val now = Clock.System.now().toEpochMilliseconds()
                    if (now - lastOutOfStockAt > 2500) {
                        lastOutOfStockAt = now
                        notify(UserMessage.OUT_OF_STOCK)
                    }
                }
            }

            is StationsEvent.ChangePlan -> launchThenDismiss(UserMessage.SAVED) {
                repo.changePlan(event.stationId, event.plan)
            }

            is StationsEvent.ShowRent -> openSheet(event.stationId, SheetKind.RENT)
            is StationsEvent.AddRental -> viewModelScope.launch {
                if (!allow(needsActiveSub = true)) return@launch
                val item = current.rentalItems.firstOrNull { it.id == event.itemId } ?: return@launch
                val r = repo.addRental(event.stationId, item, event.qty)
                // An unavailable rental item is reported to the operator.
                if (r is AppResult.Error && r.message == "rental_unavailable") {
                    notify(UserMessage.RENTAL_UNAVAILABLE)
                }
            }
            is StationsEvent.EndRental -> viewModelScope.launch {
                if (!allow(needsActiveSub = true)) return@launch
                repo.endRental(event.stationId, event.lineId)
            }

            is StationsEvent.ShowTransfer -> openSheet(event.stationId, SheetKind.TRANSFER)
            is StationsEvent.TransferTo -> launchThenDismiss(UserMessage.TRANSFER_DONE) {
                repo.transferSession(event.fromStationId, event.toStationId)
            }

            is StationsEvent.AddLap -> viewModelScope.launch {
                if (!allow(needsActiveSub = true)) return@launch
                val r = repo.addCheckpoint(event.stationId)
                if (r is AppResult.Success) notify(UserMessage.LAP_MARKED)
            }
            is StationsEvent.UndoLap -> viewModelScope.launch { repo.undoCheckpoint(event.stationId) }

            is StationsEvent.ShowDiscount -> openSheet(event.stationId, SheetKind.DISCOUNT)
            is StationsEvent.ShowPlan -> openSheet(event.stationId, SheetKind.PLAN)
            is StationsEvent.ShowStart -> openSheet(event.stationId, SheetKind.START)
            is StationsEvent.ShowExtend -> openSheet(event.stationId, SheetKind.EXTEND)

            is StationsEvent.ExtendCap -> launchThenDismiss(UserMessage.REMINDER_SET) {
                // A missing station, session or cap produces the cap_not_extendable error, so the
                // sheet stays open and the generic failure message is shown.
                val cap = current.station(event.stationId)?.session?.cap
                val extended = cap?.let {
                    CapRules.extend(it, event.addMinutes, event.addAmount)
                } ?: return@launchThenDismiss AppResult.Error("cap_not_extendable")
                repo.setCap(event.stationId, extended)
            }

            is StationsEvent.ShowPower -> openSheet(event.stationId, SheetKind.POWER)
            is StationsEvent.ShowPause -> {
                // Pause first, then open the pause sheet.
                viewModelScope.launch {
                    val r = repo.pauseSession(event.stationId)
                    notify(r, UserMessage.SAVED)
                }
                // The sheet opens at once without waiting for the pause to finish, so it shows
                // even if pausing fails.
                openSheet(event.stationId, SheetKind.PAUSE)
            }

            is StationsEvent.ApplyDiscount -> launchThenDismiss(UserMessage.DISCOUNT_APPLIED) {
                repo.applyDiscount(event.stationId, event.amount)
            }

            is StationsEvent.PowerOff -> launchThenDismiss(UserMessage.POWER_OFF) {
                // setPower returns nothing checked here, so Success is always reported and the
                // sheet always closes.
                repo.setPower(event.stationId, false)
                AppResult.Success(Unit)
            }

            is StationsEvent.SetPower -> launchThenDismiss(
                if (event.on) UserMessage.POWER_ON else UserMessage.POWER_OFF,
            ) {
                // As with PowerOff, the power result is not inspected.
                repo.setPower(event.stationId, event.on)
                AppResult.Success(Unit)
            }
        }
    }

    /**
     * Launches [block], closes the sheet on success and reports [success] or [failure].
     */
    private fun launchThenDismiss(
        success: UserMessage,
        failure: UserMessage = UserMessage.ERROR_GENERIC,
        block: suspend () -> AppResult<*>,
    ) {
        viewModelScope.launch {
            val result = block()
            // The sheet stays open on failure so the operator can correct input and retry.
            if (result is AppResult.Success) setState { copy(sheet = null) }
            notify(result, success, failure)
        }
    }

    /** Emits a success/failure snackbar based on an [AppResult]. */
    private fun emitResult(
        result: AppResult<*>,
        success: UserMessage,
    ) {
        notify(result, success)
    }

    private fun handleAction(stationId: String, action: CardAction) {
        when (action) {
            // The policy is checked before the start sheet opens, so a closed shift or an expired
            // subscription blocks it early.
            CardAction.START -> viewModelScope.launch {
                if (!allow(needsShift = true, needsActiveSub = true)) return@launch
                openSheet(stationId, SheetKind.START)
            }
            // Resume and pause skip allow(), unlike START; onEvent still drops them when
            // ControlManager refuses writes.
            CardAction.RESUME -> viewModelScope.launch {
                val r = repo.resumeSession(stationId)
                emitResult(r, UserMessage.SAVED)
            }
            CardAction.PAUSE -> viewModelScope.launch {
                val r = repo.pauseSession(stationId)
                emitResult(r, UserMessage.SAVED)
            }
            CardAction.STOP -> openSheet(stationId, SheetKind.CHECKOUT)
            CardAction.BAR -> openSheet(stationId, SheetKind.BAR)
            CardAction.REMINDER -> openSheet(stationId, SheetKind.REMINDER)
            CardAction.SESSION_CONTROLS -> openSheet(stationId, SheetKind.SESSION_CONTROLS)
            // OPEN is handled elsewhere; the view model does nothing for it.
            CardAction.OPEN -> Unit
        }
    }

    private fun openSheet(stationId: String, kind: SheetKind) = setState {
        copy(
            sheet = ActiveSheet(stationId, kind),
            // Re-read at open: the print settings may have changed since start.
            hasPrinter = prefs.printerAddress != null,
            autoPrint = prefs.receiptTemplate.autoPrint,
        )
    }
}
