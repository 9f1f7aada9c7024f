/*
 * Checks a write against the open shift, the subscription flag and the station limit. It returns
 * the first rule that fails, in that order, or Allowed.
 */
package uz.clubtime.domain.usecase

data class WriteContext(
    val hasActiveShift: Boolean,
    val writeAllowed: Boolean,
    val stationCount: Int = 0,
    val maxStations: Int = 0,
)

data class WriteRequirements(
    val requiresShift: Boolean,
    val requiresActiveSub: Boolean,
    val addingStations: Int = 0,
)

sealed interface WriteDecision {
    data object Allowed : WriteDecision
    data object ShiftClosed : WriteDecision
    data object SubscriptionExpired : WriteDecision
    data object StationLimitReached : WriteDecision
}

/** Decides whether a write may go ahead: shift first, then subscription, then the station limit. */
class CheckWritePolicyUseCase {
    operator fun invoke(context: WriteContext, requirements: WriteRequirements): WriteDecision = when {
        requirements.requiresShift && !context.hasActiveShift -> WriteDecision.ShiftClosed
        requirements.requiresActiveSub && !context.writeAllowed -> WriteDecision.SubscriptionExpired
        // The limit counts stations after adding: 8 + 2 against a maximum of 10 is allowed, 8 + 3
        // is not. With the default maxStations of 0, any addition is refused.
        requirements.addingStations > 0 &&
            context.stationCount + requirements.addingStations > context.maxStations -> WriteDecision.StationLimitReached
        else -> WriteDecision.Allowed
    }
}
