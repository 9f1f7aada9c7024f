package uz.clubtime.core.analytics

/** Usage events; the analytics service is outside the program, so each event is logged as a line. */
object Analytics {
    /**
     * Props are printed through the map's toString; nothing is sent anywhere.
     */
    fun event(name: String, props: Map<String, Any> = emptyMap()) {
        println("analytics: $name $props")
    }
}
