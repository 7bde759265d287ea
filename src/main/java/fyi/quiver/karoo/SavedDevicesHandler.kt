package fyi.quiver.karoo

import android.os.Bundle
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.SavedDevices
import timber.log.Timber

/**
 * Deserialize event and pass to supplied SavedDevices callback.
 *
 * @param onNextCallback Callback to execute
 * @param onErrorCallback Error callback
 * @param onCompleteCallback Complete callback
 */
class SavedDevicesHandler(
    private val onNextCallback: (SavedDevices) -> Unit,
    private val onErrorCallback: (message: String) -> Unit,
    private val onCompleteCallback: () -> Unit
) : IHandler.Stub() {
    override fun onNext(bundle: Bundle) {
        // A missing "value" key or a JSON null both give null here. Malformed JSON throws from
        // decodeFromString instead of reaching the warning.
        val model: SavedDevices? = bundle.getString("value")?.let {
            defaultJson.decodeFromString<SavedDevices?>(it)
        }
        // A null model is logged and dropped; the callback never sees null.
        model?.let {
            onNextCallback(it)
        } ?: Timber.w("onNext got [${bundle.getString("value")}] in bundle but couldn't deserialize")
    }

    override fun onError(msg: String) {
        onErrorCallback(msg)
    }

    override fun onComplete() {
        onCompleteCallback()
    }
}
