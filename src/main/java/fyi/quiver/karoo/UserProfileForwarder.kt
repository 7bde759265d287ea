package fyi.quiver.karoo

import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.UserProfile
import kotlinx.coroutines.channels.ProducerScope

/**
 * Forward UserProfile events to a callback flow.
 *
 * @param scope The producer scope of the flow.
 */
class UserProfileForwarder(
    private val scope: ProducerScope<UserProfile>
) : (KarooEvent) -> Unit {
    /**
     * The cast is unchecked, so a value of another type would only fail when it is read from the
     * flow.
     */
    override fun invoke(event: KarooEvent) {
        // Events arrive from the matching UserProfile handler, so no type check is done here.
        @Suppress("UNCHECKED_CAST")
        (scope as ProducerScope<KarooEvent>).trySend(event)
    }
}
