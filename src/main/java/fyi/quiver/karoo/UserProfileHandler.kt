package fyi.quiver.karoo

import android.os.Bundle
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.UserProfile
import timber.log.Timber

/**
 * Deserialize event and pass to supplied UserProfile callback.
 *
 * @param onNextCallback Callback to execute
 * @param onErrorCallback Error callback
 * @param onCompleteCallback Complete callback
 */
class UserProfileHandler(
    private val onNextCallback: (UserProfile) -> Unit,
    private val onErrorCallback: (message: String) -> Unit,
    private val onCompleteCallback: () -> Unit
) : IHandler.Stub() {
    override fun onNext(bundle: Bundle) {
        // A missing "value" key or a JSON null both give null here. Malformed JSON throws from
        // decodeFromString rather than logging.
        val model: UserProfile? = bundle.getString("value")?.let {
            defaultJson.decodeFromString<UserProfile?>(it)
        }
        // A null model is logged with the raw string and dropped, so the callback never receives
        // null.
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
