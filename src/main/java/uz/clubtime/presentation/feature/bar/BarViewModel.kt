package uz.clubtime.presentation.feature.bar

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.print.PrinterBridge
import uz.clubtime.core.print.ReceiptData
import uz.clubtime.core.print.render
import uz.clubtime.core.print.toPrintBytes
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.formatMoney
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.usecase.CheckWritePolicyUseCase
import uz.clubtime.domain.usecase.WriteContext
import uz.clubtime.domain.usecase.WriteDecision
import uz.clubtime.domain.usecase.WriteRequirements
import uz.clubtime.presentation.feature.debts.DebtRequest
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

/** Bar sales: product list, cart and direct checkout. */
class BarViewModel(
    private val repo: ProductRepository,
    private val subscription: SubscriptionManager,
    private val prefs: AppPreferences,
    private val api: TimeClubApi,
    private val shiftManager: ShiftManager,
    /** Reports a pending sale while the bar cart is non-empty. */
    private val pendingSale: PendingSaleTracker,
    private val control: ControlManager,
    private val printer: PrinterBridge,
    private val debts: DebtRepository,
) : MviViewModel<BarState, BarEvent>(BarState()) {

    /** Write gate: blocks writes while the shift is closed or the subscription
     * doesn't allow writing. */
    private val writePolicy = CheckWritePolicyUseCase()

    init {
        // Each product update re-runs the preview, because stock or price changes can change the
        // cart flags.
        repo.observeProducts().collectWhileObserved { list ->
            setState { copy(products = list) }
            refreshCartPreview()
        }
        repo.observeCategories().collectWhileObserved { list ->
            setState { copy(categories = list) }
        }
        // The sync runs once per view model. The observed flows deliver the results.
        viewModelScope.launch { repo.sync() }
    }

    private fun syncCartFlag() {
        pendingSale.set(current.cart.isNotEmpty())
    }

    // A tap that can't add (stock exhausted) doesn't stack a fresh
    // "Out of stock" toast on every flood tap — 1 per window.
    private var lastOutOfStockAt: Long = 0L

    /**
     * Only the shift-closed and expired outcomes raise a dialog flag. A station limit just returns
     * false with no feedback.
     */
    private fun allow(needsShift: Boolean = false, needsActiveSub: Boolean = false): Boolean =
        when (
            writePolicy(
                WriteContext(
                    hasActiveShift = shiftManager.startedAt.value != null,
                    writeAllowed = subscription.state.value.canWrite(),
                ),
                WriteRequirements(requiresShift = needsShift, requiresActiveSub = needsActiveSub),
            )
        ) {
            is WriteDecision.Allowed -> true
            is WriteDecision.ShiftClosed -> {
                setState { copy(showShiftBlocked = true) }
                false
            }
            is WriteDecision.SubscriptionExpired -> {
                setState { copy(showSubExpired = true) }
                false
            }
            is WriteDecision.StationLimitReached -> false
        }

    /** Sends an outcome event; failures are ignored. */
    private fun fireEvent(text: String) {
        viewModelScope.launch {
            runCatching { api.notifyEvent(text) }
        }
    }

    private fun strings(): Strings = stringsFor(prefs.language)

    // Only adding to the cart and checkout are blocked while writes are disallowed.
    private fun isWriteIntent(event: BarEvent): Boolean =
        event is BarEvent.AddToCart || event is BarEvent.Checkout

    override fun onEvent(event: BarEvent) {
        // The control gate runs before any branch, so a blocked add or checkout returns silently.
        // Removing items, clearing the cart and toggling sheets still work while writes are
        // blocked.
        if (isWriteIntent(event) && !control.allowWrite()) return
        when (event) {
            is BarEvent.SetQuery -> setState { copy(query = event.query) }
            is BarEvent.ToggleSearch -> {
                // Clear the query on close; keep it when opening.
                setState { copy(searchOpen = !searchOpen, query = if (searchOpen) "" else query) }
            }
            is BarEvent.DismissShiftBlocked ->
                setState { copy(showShiftBlocked = false) }
            is BarEvent.DismissSubBlocked ->
                setState { copy(showSubExpired = false) }
            is BarEvent.AddToCart -> {
                if (!allow(needsShift = true, needsActiveSub = true)) return
                // Stock is compared against the quantity already in the cart. With stock 3 and 3
                // in the cart, a fourth tap shows the toast and leaves the cart unchanged.
                val inCart = current.cart[event.product.id] ?: 0
                if (inCart >= event.product.stock) {
                    // Oversell attempt: at most one toast per 2.5s.
                    val nowMs = Clock.System.now().toEpochMilliseconds()
                    // The window is strictly greater than 2500 ms. Because the start value is 0,
                    // the first oversell always toasts.
                    if (nowMs - lastOutOfStockAt > 2500L) {
                        lastOutOfStockAt = nowMs
                        notify(UserMessage.OUT_OF_STOCK)
                    }
                } else {
                    setState { copy(cart = cart + (event.product.id to (inCart + 1))) }
                    syncCartFlag()
                    refreshCartPreview()
                }
            }
            is BarEvent.DecFromCart -> {
                setState {
                    // The result of one or less drops the entry, so the cart never holds zero or
                    // negative quantities. Decrementing an absent id leaves the cart unchanged.
                    val q = (cart[event.productId] ?: 0) - 1
                    copy(
                        cart = if (q <= 0) cart - event.productId
                        else cart + (event.productId to q)
                    )
                }
                syncCartFlag()
                refreshCartPreview()
            }
            is BarEvent.ClearCart -> {
                setState { copy(cart = emptyMap(), showCart = false) }
                // No preview refresh is needed here. The flags for an emptied cart are cleared by
                // the next refresh, which returns early on empty.
                syncCartFlag()
            }
            is BarEvent.ShowCart -> setState { copy(showCart = true) }
            is BarEvent.HideCart -> setState { copy(showCart = false) }
            is BarEvent.Checkout -> if (allow(needsShift = true)) checkout(event.payMethod, event.debt)
        }
    }

    /**
     * Refreshes the cart preview for the current cart. Errors are
     * swallowed — the preview is informational, not required to sell.
     * An empty cart clears the flags without a request.
     */
    private fun refreshCartPreview() {
        // The cart is captured before launching; a response for a cart that has changed since
        // is dropped, so a stale preview can't overwrite the current cart's flags.
        val c = current.cart
        if (c.isEmpty()) {
            setState { copy(cartFlags = emptyMap()) }
            return
        }
        viewModelScope.launch {
            runCatching { repo.previewCart(c) }
                .onSuccess { flags -> setState { if (cart == c) copy(cartFlags = flags) else this } }
        }
    }

    /**
     * Sends a bar receipt to the printer. Fire-and-forget: failures surface
     * via [notify]; the checkout never waits on the print job.
     */
    private fun printBarReceipt(summary: String, total: Long, payMethod: PayMethod) {
        val addr = prefs.printerAddress ?: return
        val s = prefs.receiptTemplate.receiptStrings(strings())

        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        // Zero-padding gives a 24-hour HH:MM string, for example 9:05 becomes "09:05".
        val timeStr = "${now.hour.toString().padStart(2, '0')}:${now.minute.toString().padStart(2, '0')}"

        val payMethodStr = when (payMethod) {
            PayMethod.CASH     -> s.payCash
            PayMethod.CARD     -> s.payCard
            PayMethod.TRANSFER -> s.payTransfer
        }

        // The whole total goes into the cashless slot whatever the pay method. The method itself
        // is shown only as text.
        val data = ReceiptData(
            clubName      = s.barLabel,
            stationName   = timeStr,
            tariff        = timeStr,   // reuse tariff row for time
            note          = summary,   // one-liner item summary
            paidCash      = 0L,
            paidCashless  = total,     // total into cashless slot
            paidDebt      = 0L,
            totalPaid     = total,
            payMethod     = payMethodStr,
            dateTime      = "${now.date}",
        )
        // Rendering happens on the caller's thread. Only the byte conversion and send run in the
        // coroutine.
        val rendered = render(prefs.receiptTemplate, data, s)
        viewModelScope.launch {
            runCatching {
                // getOrThrow turns a failed print result into an exception, so both a returned
                // failure and a thrown one reach the failure notice.
                printer.printRaw(addr, rendered.toPrintBytes(prefs.printerLanguage)).getOrThrow()
            }.onFailure { notify(UserMessage.PRINT_FAILED) }
        }
    }

    private fun checkout(payMethod: PayMethod, debt: DebtRequest? = null) {
        // The policy is checked again here even though onEvent already checked it, so any direct
        // call is gated as well.
        if (!allow(needsShift = true)) return
        val lines = current.cartLines.map { BarLine(it.product.id, it.qty, it.product.sellPrice) }
        // An empty cart returns before the selling flag is set, so no state changes.
        if (lines.isEmpty()) return
        // Re-entry guard: a rapid second tap while the sale is in flight
        // must not start another sale.
        if (current.selling) return
        // Capture a readable line summary + the total BEFORE the cart is cleared,
        // so the success event can describe what was sold.
        val saleSummary = current.cartLines.joinToString(", ") { "${it.product.name} ×${it.qty}" }
        val saleTotal = current.cartTotal
        setState { copy(selling = true) }
        viewModelScope.launch {
            val r = repo.sellDirect(lines, payMethod)
            // Record a debt line when the sale succeeded and was marked as debt.
            // A failure is reported; the sale stays done.
            if (r is AppResult.Success && debt != null) {
                // The debt is written only after sellDirect succeeded. A throwing addDebt is
                // reported, and the success branch below still runs and clears the cart.
                runCatching {
                    // The note is capped at 280 characters. A long cart summary is cut off
                    // mid-text, not rejected.
                    val note = "${strings().navBar}: $saleSummary".take(280)
                    debts.addDebt(
                        debtorId = debt.debtorId,
                        debtorName = debt.name,
                        debtorPhone = debt.phone,
                        amount = debt.amount,
                        payMethod = payMethod,
                        note = note,
                    )
                }.onFailure { notify(UserMessage.ERROR_GENERIC) }
            }
            if (r is AppResult.Success) {
                if (prefs.notifSale) {
                    val s = strings()
                    val pay = when (payMethod) {
                        PayMethod.CASH -> s.payCash
                        PayMethod.CARD -> s.payCard
                        PayMethod.TRANSFER -> s.payTransfer
                    }
                    // The event is sent only when sale notifications are enabled. It does not
                    // affect the SOLD message or the receipt.
                    fireEvent(s.evtSale(saleSummary, saleTotal.formatMoney(), pay))
                }
                notify(UserMessage.SOLD)
                // Fire a receipt line to the thermal printer.
                // No-op when no printer is configured; never blocks the checkout.
                printBarReceipt(saleSummary, saleTotal, payMethod)
                // Clear the cart and close the sheet after a successful sale.
                setState { copy(cart = emptyMap(), showCart = false, selling = false) }
                syncCartFlag()
            } else {
                // A non-Success result that is not an Error yields an empty message and the
                // generic error. Only a message starting with "Out of stock" maps to the stock
                // toast.
                val msg = (r as? AppResult.Error)?.message.orEmpty()
                notify(
                    if (msg.startsWith("Out of stock")) UserMessage.OUT_OF_STOCK
                    else UserMessage.ERROR_GENERIC,
                )
                // The cart is kept on failure so the user can retry without rebuilding it.
                setState { copy(selling = false) }
            }
        }
    }
}
