/*
 * Error callback that passes the message to the given handler, or logs it when none is given, then
 * removes the consumer under consumerId.
 */
package fyi.quiver.karoo

import io.hammerhead.karooext.KarooSystemService
import timber.log.Timber

class FirstEventOnError(
    private val onError: ((String) -> Unit)?,
    private val service: KarooSystemService,
    private val consumerId: String,
) : (String) -> Unit {
    override operator fun invoke(msg: String) {
        if (onError != null) {
            onError(msg)
        } else {
            Timber.i("KarooSystem: Unhandled error: $msg")
        }
        service.removeConsumer(consumerId)
    }
}
