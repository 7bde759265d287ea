package fyi.quiver.karoo

import io.hammerhead.karooext.KarooSystemService
import timber.log.Timber

/**
 * Handle UserProfile consumer completions.
 *
 * @param onComplete An optional callback
 * @param service A Karoo system service
 * @param consumerId Consumer ID
 */
class UserProfileCompleteHandler(
    private val onComplete: (() -> Unit)?,
    private val service: KarooSystemService,
    private val consumerId: String
) : () -> Unit {
    /**
     * The optional callback runs before removal. Without one, completion is only logged.
     */
    override fun invoke() {
        onComplete?.let {
            it()
        } ?: Timber.i("KarooSystem: Unhandled complete")
        // This runs on every completion, so the consumer id is never left registered.
        service.removeConsumer(consumerId)
    }
}
