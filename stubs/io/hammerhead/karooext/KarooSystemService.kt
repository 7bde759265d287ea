/*
 * Stand-in for karoo-ext's KarooSystemService (io.hammerhead.karooext), which no registry here
 * serves: only the members this project calls. connect() binds to the in-process Karoo OS
 * stand-in karoo.os.KarooOs; consumers added before connect are registered then.
 */
package io.hammerhead.karooext

import android.content.Context
import android.os.Bundle
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.Bikes
import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.KarooEventParams
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.SavedDevices
import io.hammerhead.karooext.models.UserProfile
import karoo.os.KarooOs
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer
import java.util.UUID

class KarooSystemService(private val context: Context) {
    private val listeners = LinkedHashMap<String, KarooSystemListener>()
    private var controller: IKarooSystem? = null

    val packageName: String get() = context.packageName

    /**
     * In this stub, connect binds to the in-process KarooOs at once and calls onConnection(true)
     * before returning, never false. karoo-ext's own KarooSystemService binds to the Karoo system
     * service asynchronously, so there the callback comes later.
     */
    fun connect(onConnection: ((Boolean) -> Unit)? = null) {
        synchronized(this) {
            controller = KarooOs
            listeners.values.forEach { it.register(KarooOs) }
        }
        onConnection?.invoke(true)
    }

    fun disconnect() {
        synchronized(this) {
            listeners.values.forEach { it.unregister(controller) }
            controller = null
        }
    }

    fun addConsumer(listener: KarooSystemListener): String = synchronized(this) {
        listeners[listener.id] = listener
        listener.register(controller)
        listener.id
    }

    fun removeConsumer(id: String) {
        synchronized(this) { listeners.remove(id)?.unregister(controller) }
    }

    inline fun <reified T : KarooEvent> addConsumer(
        params: KarooEventParams = defaultParams<T>(),
        noinline onError: ((String) -> Unit)? = null,
        noinline onComplete: (() -> Unit)? = null,
        noinline onEvent: (T) -> Unit,
    ): String = addConsumer(serializer<T>(), params, onError, onComplete, onEvent)

    @PublishedApi
    internal fun <T : KarooEvent> addConsumer(
        serializer: KSerializer<T>,
        params: KarooEventParams,
        onError: ((String) -> Unit)?,
        onComplete: (() -> Unit)?,
        onEvent: (T) -> Unit,
    ): String {
        val id = UUID.randomUUID().toString()
        val handler = object : IHandler.Stub() {
            override fun onNext(bundle: Bundle) {
                bundle.getString("value")?.let { onEvent(defaultJson.decodeFromString(serializer, it)) }
            }

            override fun onError(msg: String) {
                onError?.invoke(msg)
                removeConsumer(id)
            }

            override fun onComplete() {
                onComplete?.invoke()
                removeConsumer(id)
            }
        }
        return addConsumer(object : KarooSystemListener(id) {
            override fun register(controller: IKarooSystem?) {
                val bundle = Bundle().apply {
                    putString("value", defaultJson.encodeToString(KarooEventParams.serializer(), params))
                    putString("package", packageName)
                }
                controller?.addEventConsumer(id, bundle, handler)
            }

            override fun unregister(controller: IKarooSystem?) {
                controller?.removeEventConsumer(id)
            }
        })
    }

    @PublishedApi
    internal inline fun <reified T : KarooEvent> defaultParams(): KarooEventParams = when (T::class) {
        RideState::class -> RideState.Params
        Bikes::class -> Bikes.Params
        SavedDevices::class -> SavedDevices.Params
        UserProfile::class -> UserProfile.Params
        else -> throw IllegalArgumentException("No default KarooEventParams for ${T::class}")
    }
}
