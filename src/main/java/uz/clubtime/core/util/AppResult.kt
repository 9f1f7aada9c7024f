package uz.clubtime.core.util

/** Outcome of a repository write: the data, or a message that tells what went wrong. */
sealed interface AppResult<out T> {
    data class Success<out T>(val data: T) : AppResult<T>
    /**
     * Typed Nothing, so one Error fits any AppResult<T>.
     */
    data class Error(val message: String) : AppResult<Nothing>
}
