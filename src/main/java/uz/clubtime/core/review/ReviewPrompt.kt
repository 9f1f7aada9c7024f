package uz.clubtime.core.review

import uz.clubtime.core.prefs.AppPreferences

/** Asks for a review once, after enough sessions were closed; the desktop has no store, so it logs. */
class ReviewPrompt(private val prefs: AppPreferences) {
    /**
     * The counter keeps rising after the ask. The stored reviewAsked flag holds it to one ask,
     * across restarts too.
     */
    fun afterSessionClosed() {
        prefs.closedSessions += 1
        if (prefs.closedSessions >= SESSIONS_BEFORE_ASK && !prefs.reviewAsked) {
            prefs.reviewAsked = true
            println("review: asking for a review after ${prefs.closedSessions} sessions")
        }
    }

    private companion object {
        const val SESSIONS_BEFORE_ASK = 10
    }
}
