/*
 * Registers an event consumer with the Karoo system under the listener id, sending the params as
 * JSON plus this app's package name, and removes it by that same id.
 */
package fyi.quiver.karoo

import android.os.Bundle
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.KarooEventParams

internal class FirstEventListener(
    id: String,
    private val params: KarooEventParams,
    private val service: KarooSystemService,
    private val consumer: IHandler,
) : KarooSystemListener(id) {
    override fun register(controller: IKarooSystem?) {
        // With a null controller, both register and unregister do nothing.
        controller?.addEventConsumer(
            id,
            Bundle().apply {
                putString("value", defaultJson.encodeToString(KarooEventParams.serializer(), params))
                putString("package", service.packageName)
            },
            consumer,
        )
    }

    override fun unregister(controller: IKarooSystem?) {
        controller?.removeEventConsumer(id)
    }
}
