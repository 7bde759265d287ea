package fyi.quiver.karoo

import io.hammerhead.karooext.models.Bikes
import io.hammerhead.karooext.models.KarooEvent
import kotlinx.coroutines.channels.ProducerScope

// Forwards each received Karoo event into the flow's channel.
class FirstEventSender(private val producerScope: ProducerScope<Bikes>) : (KarooEvent) -> Unit {
    override fun invoke(event: KarooEvent) {
        // Generic types are erased, so this cast never fails at runtime. trySend never suspends
        // the caller.
        @Suppress("UNCHECKED_CAST")
        (producerScope as ProducerScope<KarooEvent>).trySend(event)
    }
}
