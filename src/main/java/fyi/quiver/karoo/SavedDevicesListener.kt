package fyi.quiver.karoo

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.models.KarooEventParams

/**
 * Listen for SavedDevices data.
 *
 * @param listenerId Unique listener identifier
 * @param service A Karoo system service
 * @param params Some KarooEventParams
 * @param consumer An interested consumer
 */
class SavedDevicesListener(
    listenerId: String,
    private val params: KarooEventParams,
    private val service: KarooSystemService,
    private val consumer: IHandler
) : KarooSystemListener(id = listenerId) {
    override fun register(controller: IKarooSystem?) {
        // With a null controller nothing is registered. The same id is used to add and to remove.
        controller?.addEventConsumer(id, service.packageName.createConsumerBundle(params), consumer)
    }

    override fun unregister(controller: IKarooSystem?) {
        // Removal is by id alone, so it must match the id given at registration.
        controller?.removeEventConsumer(id)
    }
}
