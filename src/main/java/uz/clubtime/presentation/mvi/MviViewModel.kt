/*
 * Provides the base for each screen's view model. One StateFlow carries the screen's state, and a
 * buffered channel carries one-shot snackbar messages. Subclasses change state only through
 * setState and report outcomes through the notify helpers. collectWhileObserved lets a subclass
 * feed a data flow into the state only while the UI is subscribed.
 */
package uz.clubtime.presentation.mvi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uz.clubtime.core.util.AppResult

/** The one-shot messages a screen shows in its snackbar. */
enum class UserMessage {
    SESSION_STARTED, SAVED, PAYMENT_ACCEPTED, SESSION_VOIDED, VOID_HAS_BAR, SESSION_ADDED, TOO_OLD,
    REMINDER_SET, OUT_OF_STOCK, RENTAL_UNAVAILABLE, TRANSFER_DONE, LAP_MARKED, DISCOUNT_APPLIED,
    POWER_ON, POWER_OFF, SOLD, PRINT_FAILED, SUB_LIMIT, ERROR_GENERIC,
}

/** A view model with one state [S], fed by events [E], and a stream of one-shot [messages]. */
abstract class MviViewModel<S, E>(initial: S) : ViewModel() {
    private val _state = MutableStateFlow(initial)
    val state: StateFlow<S> = _state.asStateFlow()
    protected val current: S get() = _state.value

    /**
     * BUFFERED gives the channel the default bounded capacity. Through receiveAsFlow, each message
     * goes to just one collector, and it is removed once received.
     */
    private val _messages = Channel<UserMessage>(Channel.BUFFERED)
    val messages: Flow<UserMessage> = _messages.receiveAsFlow()

    /**
     * MutableStateFlow.update retries the reducer when another writer raced it, so the reducer can
     * run more than once and should only compute a new value from the receiver.
     */
    protected fun setState(reduce: S.() -> S) = _state.update(reduce)

    abstract fun onEvent(event: E)

    protected fun notify(message: UserMessage) {
        // trySend never suspends, and its result is ignored. A message sent while the buffer is
        // full is dropped rather than blocking the caller.
        _messages.trySend(message)
    }

    /**
     * Every result that is not AppResult.Success, whatever its subclass, counts as a failure.
     */
    protected fun notify(result: AppResult<*>, success: UserMessage, failure: UserMessage = UserMessage.ERROR_GENERIC) =
        notify(if (result is AppResult.Success) success else failure)

    protected fun notifyIfFailed(result: AppResult<*>) {
        if (result !is AppResult.Success) notify(UserMessage.ERROR_GENERIC)
    }

    /** Collects the flow only while somebody observes [state], so a hidden screen costs nothing. */
    protected fun <T> Flow<T>.collectWhileObserved(block: suspend (T) -> Unit) {
        val source = this
        viewModelScope.launch {
            // distinctUntilChanged restarts nothing when observers go from one to two.
            // collectLatest cancels the running source.collect when the count drops to zero, and
            // starts a fresh collection when observers return.
            _state.subscriptionCount.map { it > 0 }.distinctUntilChanged().collectLatest { observed ->
                if (observed) source.collect { block(it) }
            }
        }
    }
}
