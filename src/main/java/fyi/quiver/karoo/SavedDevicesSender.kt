/*
 * Forwards each Karoo event into the producer scope's channel through trySend, which returns
 * without suspending even when the send fails.
 */
package fyi.quiver.karoo

import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.SavedDevices
import kotlinx.coroutines.channels.ProducerScope

class SavedDevicesSender(
    private val scope: ProducerScope<SavedDevices>,
) : (KarooEvent) -> Unit {
    override fun invoke(it: KarooEvent) {
        @Suppress("UNCHECKED_CAST")
        (scope as ProducerScope<KarooEvent>).trySend(it)
    }
}
