package fyi.quiver.karoo

import io.hammerhead.karooext.KarooSystemService
import timber.log.Timber

/**
 * Handle UserProfile consumer errors.
 *
 * @param onError An optional callback
 * @param service A Karoo system service
 * @param consumerId Consumer ID
 */
class UserProfileErrorHandler(
    private val onError: ((String) -> Unit)?,
    private val service: KarooSystemService,
    private val consumerId: String
) : (String) -> Unit {
    /**
     * The optional callback runs first. Without one, the message is only logged at info level.
     */
    override fun invoke(message: String) {
        onError?.let {
            it(message)
        } ?: Timber.i("KarooSystem: Unhandled error: $message")
        // This runs whether or not a callback exists, so no further events follow an error.
        service.removeConsumer(consumerId)
    }
}
