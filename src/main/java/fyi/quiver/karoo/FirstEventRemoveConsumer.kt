/*
 * Callable that removes the consumer with the given id from the service when invoked.
 */
package fyi.quiver.karoo

import io.hammerhead.karooext.KarooSystemService

class FirstEventRemoveConsumer(
    private val service: KarooSystemService,
    private val id: String,
) : () -> Unit {
    override operator fun invoke() {
        service.removeConsumer(id)
    }
}
