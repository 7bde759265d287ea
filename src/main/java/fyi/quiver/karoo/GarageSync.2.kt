package fyi.quiver.karoo

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.SavedDevices
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first

/** Components are keyed by their id; the key becomes the component's first field. */
private fun SavedDevices.SavedDevice.toSeedDevice(): SeedDevice = SeedDevice(
    details.serialNumber,
    name,
    details.manufacturer,
    kindFor(supportedDataTypes),
    details.lastBattery?.name,
    components?.takeIf { it.isNotEmpty() }?.map { (key, component) ->
        SeedComponent(
            key,
            component.serialNumber,
            component.lastBattery?.name,
        )
    },
)

/**
 * Waits for the first event of type [T] from the Karoo system, or returns null when none arrives
 * within [timeoutMs]. The consumer is removed once the flow closes.
 */
suspend inline fun <reified T : KarooEvent> KarooSystemService.firstEvent(
    timeoutMs: Long = 8_000L,
): T? = withTimeoutOrNull(timeoutMs) {
    callbackFlow<T> {
        // trySend never suspends inside the callback; later events may be dropped, since only the
        // first one is read.
        val id = addConsumer<T> { trySend(it) }
        // Runs when first() cancels the flow after one event or when the timeout cancels it, so
        // the consumer is removed either way.
        awaitClose { removeConsumer(id) }
    }.first()
}
