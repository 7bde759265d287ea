/*
 * Decodes event bundles from the Karoo system into Bikes values and forwards them, along with
 * errors and completion, to the callbacks passed in.
 */
package fyi.quiver.karoo

import android.os.Bundle
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.Bikes
import kotlinx.serialization.builtins.nullable
import timber.log.Timber

@Suppress("StringLiteralDuplication")
internal class FirstEventHandler(
    private val onNextCallback: (Bikes) -> Unit,
    private val onErrorCallback: (String) -> Unit,
    private val onCompleteCallback: () -> Unit,
) : IHandler.Stub() {
    override fun onNext(bundle: Bundle) {
        // Only a present "value" string that decodes to a non-null Bikes reaches onNextCallback;
        // the return skips the warning below.
        bundle.getString("value")?.let { serialized ->
            defaultJson
                .decodeFromString(Bikes.serializer().nullable, serialized)
                ?.let {
                    onNextCallback(it)
                    return
                }
        }

        // A missing value or one that decodes to null is logged here and dropped.
        Timber.w("onNext got [${bundle.getString("value")}] in bundle but couldn't deserialize")
    }

    override fun onError(msg: String) {
        onErrorCallback(msg)
    }

    override fun onComplete() {
        onCompleteCallback()
    }
}
