// Stand-in for the smart plugs' cloud (TuyaClient), which can't be reached from here: it keeps each
// known plug's on/off by device id and reads null for a device it does not know.
package uz.clubtime.stubs

import uz.clubtime.data.tuya.TuyaClient

class PlugCloudStub(deviceIds: Collection<String>) : TuyaClient {
    private val plugs = deviceIds.associateWith { false }.toMutableMap()

    override suspend fun isOn(deviceId: String): Boolean? = plugs[deviceId]

    override suspend fun setOn(deviceId: String, on: Boolean): Result<Unit> {
        if (deviceId !in plugs) return Result.failure(IllegalArgumentException("unknown plug $deviceId"))
        plugs[deviceId] = on
        return Result.success(Unit)
    }
}
