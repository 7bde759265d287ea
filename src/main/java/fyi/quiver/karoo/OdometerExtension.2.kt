package fyi.quiver.karoo

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.SavedDevices
import io.hammerhead.karooext.models.StreamState
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.mapNotNull

private fun KarooSystemService.streamValue(dataTypeId: String): Flow<Double> = callbackFlow {
    val eventParams = OnStreamState.StartStreaming(dataTypeId)
    val id = addConsumer(eventParams) { event: OnStreamState ->
        event.state.let { state ->
            when (state) {
                is StreamState.Streaming -> {
                    // Only Streaming states carrying a single value are emitted; other states, a
                    // null data point or no single value produce nothing.
                    state.dataPoint?.singleValue?.let { value ->
                        trySend(value)
                    }
                }
                else -> Unit
            }
        }
    }

    // The consumer stays registered until the collector cancels; then it is removed. callbackFlow
    // requires awaitClose, otherwise it fails once the block returns.
    awaitClose { removeConsumer(id) }
}.mapNotNull { it }

/**
 * Reified so addConsumer receives the concrete event type.
 */
private inline fun <reified T : KarooEvent> KarooSystemService.consumerFlow(): Flow<T> = callbackFlow {
    val id = addConsumer<T> { event: T ->
        trySend(event)
    }

    awaitClose { removeConsumer(id) }
}

private fun SavedDevices.SavedDevice.toRideDevice(): RideDevice =
    RideDevice(details.serialNumber, name, kindFor(supportedDataTypes))

// Maps a device's supported data types to a coarse device kind; the first matching kind wins.
fun kindFor(supportedDataTypes: List<String>): String {
    val dataTypes = supportedDataTypes.toHashSet()

    fun has(vararg dataTypeIds: String): Boolean = dataTypeIds.any { dataTypes.contains(it) }

    // Order matters: a device reporting both power and cadence is classed as "power-meter".
    return when {
        has("TYPE_POWER_ID", "TYPE_POWER_ID") -> "power-meter"
        has(
            "TYPE_SHIFTING_FRONT_GEAR_ID", "TYPE_SHIFTING_REAR_GEAR_ID", "TYPE_SHIFTING_BATTERY_ID",
            "TYPE_SHIFTING_FRONT_GEAR_ID", "TYPE_SHIFTING_REAR_GEAR_ID", "TYPE_SHIFTING_BATTERY_ID",
        ) -> "shifting"
        has("TYPE_RADAR_ID", "TYPE_RADAR_ID") -> "radar"
        has("TYPE_HEART_RATE_ID", "TYPE_HEART_RATE_ID") -> "heart-rate"
        has("TYPE_CADENCE_ID", "TYPE_CAD_CADENCE_ID") -> "cadence"
        has("TYPE_SPEED_ID", "TYPE_SPD_SPEED_ID") -> "speed"
        else -> "other"
    }
}
