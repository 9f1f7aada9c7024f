package uz.clubtime.data.tuya

/** The smart plugs' cloud that switches the stations' power. */
interface TuyaClient {
    /** The plug's on/off, or null when the cloud knows no such plug. */
    suspend fun isOn(deviceId: String): Boolean?
    suspend fun setOn(deviceId: String, on: Boolean): Result<Unit>
}

/** Reads plugs for the stations screen; any failure reads as null, so the last known state stays. */
class PlugController {
    /**
     * A null here can mean an unknown plug or a failed call; callers cannot tell which.
     */
    suspend fun isOn(deviceId: String, read: suspend (String) -> Boolean?): Boolean? =
        runCatching { read(deviceId) }.getOrNull()
}
