/*
 * Completion callback that runs the given handler, or logs when none is given, then removes the
 * consumer registered under consumerId.
 */
package fyi.quiver.karoo

import io.hammerhead.karooext.KarooSystemService
import timber.log.Timber

class FirstEventOnComplete(
    private val onComplete: (() -> Unit)?,
    private val service: KarooSystemService,
    private val consumerId: String,
) : () -> Unit {
    override operator fun invoke() {
        if (onComplete != null) {
            onComplete()
        } else {
            Timber.i("KarooSystem: Unhandled complete")
        }
        service.removeConsumer(consumerId)
    }
}
