package fyi.quiver.karoo

import android.os.Bundle
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.KarooEventParams
import kotlinx.serialization.encodeToString

/**
 * Listen for UserProfile data.
 *
 * @param listenerId Unique listener identifier
 * @param service A Karoo system service
 * @param params Some KarooEventParams
 * @param consumer An interested consumer
 */
class UserProfileListener(
    listenerId: String,
    private val params: KarooEventParams,
    private val service: KarooSystemService,
    private val consumer: IHandler
) : KarooSystemListener(id = listenerId) {
    override fun register(controller: IKarooSystem?) {
        // With a null controller this does nothing, and no error is raised.
        controller?.addEventConsumer(id, service.packageName.createConsumerBundle(params), consumer)
    }

    override fun unregister(controller: IKarooSystem?) {
        // This must use the same id as register, or the consumer stays attached.
        controller?.removeEventConsumer(id)
    }
}

/**
 * Build the event consumer bundle: the serialized params and this package name.
 */
internal fun String.createConsumerBundle(params: KarooEventParams): Bundle {
    val bundle = Bundle()
    // Encoding as the base KarooEventParams type, not the concrete class, keeps the polymorphic
    // type discriminator in the JSON, so the exact params type can be recovered on decoding.
    bundle.putString("value", defaultJson.encodeToString<KarooEventParams>(params))
    // The receiver string, here the caller's package name, goes under "package".
    bundle.putString("package", this)
    return bundle
}
