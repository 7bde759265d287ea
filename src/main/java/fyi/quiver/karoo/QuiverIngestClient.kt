/*
 * Sends an HTTP POST through the Karoo system service and suspends the caller until the service
 * reports a finished response or an error. postBytes builds a MakeHttpRequest event and registers
 * a one-off event consumer whose handler decodes each streamed OnHttpResponse, then resumes the
 * coroutine with a Result. post only UTF-8 encodes a JSON string before delegating to postBytes.
 * The consumer is removed on a Complete state, on an error, on the service's onComplete, or when
 * the coroutine is cancelled.
 */
package fyi.quiver.karoo

import android.os.Bundle
import android.util.Log
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.HttpResponseState
import io.hammerhead.karooext.models.KarooEventParams
import io.hammerhead.karooext.models.OnHttpResponse
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.builtins.nullable
import timber.log.Timber
import java.util.UUID
import kotlin.coroutines.resume

/**
 * Thin wrapper over the Karoo SDK's MakeHttpRequest. Bridges the streaming response handler
 * to a suspend function.
 */
class QuiverIngestClient(private val karooSystem: KarooSystemService) {

    data class Result(val statusCode: Int, val body: String?, val error: String?) {
        /**
         * Requires both no error text and a 2xx status. For example, status 201 with a null error
         * counts as success. The status 0 produced by onError never does.
         */
        val success: Boolean get() = error == null && statusCode in 200..299
    }

    /** Posts a UTF-8 encoded JSON body. */
    suspend fun post(url: String, token: String?, jsonBody: String): Result =
        postBytes(url, token, jsonBody.toByteArray(Charsets.UTF_8), "application/json")

    suspend fun postBytes(
        url: String,
        token: String?,
        body: ByteArray,
        contentType: String,
    ): Result = suspendCancellableCoroutine { continuation ->
        val headers = mutableMapOf(
            "Content-Type" to contentType,
        )
        // The Authorization header is added only for a non-null, non-blank token. Otherwise the
        // request is sent without it.
        if (!token.isNullOrBlank()) {
            headers["Authorization"] = "Bearer $token"
        }

        val params = OnHttpResponse.MakeHttpRequest(
            "POST",
            url,
            headers,
            body,
            true,
        )

        // Holds the id returned by addConsumer. The handler's Complete branch and the cancellation
        // callback read it later to remove the consumer.
        var listenerId: String? = null
        // A fresh random id ties the event registration, the unregister call and the error-path
        // removal to this single request.
        val consumerId = UUID.randomUUID().toString()

        val handler = object : IHandler.Stub() {
            override fun onNext(bundle: Bundle) {
                // Each event arrives as a JSON string under "value". It is decoded with a nullable
                // serializer, so a missing or null value yields null.
                val raw = bundle.getString("value")
                val event = raw?.let {
                    defaultJson.decodeFromString(
                        OnHttpResponse.serializer().nullable,
                        it,
                    )
                }
                // An event that cannot be decoded is logged and ignored, and the coroutine keeps
                // waiting for a later event.
                if (event == null) {
                    Timber.w("onNext got [${bundle.getString("value")}] in bundle but couldn't deserialize")
                    return
                }
                when (val state = event.state) {
                    is HttpResponseState.Complete -> {
                        listenerId?.let { karooSystem.removeConsumer(it) }
                        // Response bytes are decoded as UTF-8, and a null body stays null in the
                        // Result.
                        val bodyText = state.body?.toString(Charsets.UTF_8)
                        Log.i(TAG, "ingest complete status=${state.statusCode} error=${state.error}")
                        // The isActive check avoids resuming a continuation that was already
                        // cancelled or resumed.
                        if (continuation.isActive) {
                            continuation.resume(
                                Result(
                                    statusCode = state.statusCode,
                                    body = bodyText,
                                    error = state.error,
                                )
                            )
                        }
                    }
                    is HttpResponseState.InProgress -> Log.d(TAG, "request in progress")
                    is HttpResponseState.Queued -> Log.d(TAG, "request queued (waiting for connection)")
                }
            }

            override fun onError(msg: String) {
                Log.w(TAG, "http error: $msg")
                if (continuation.isActive) {
                    // Service-level errors resolve with status 0 and the message as the error, so
                    // success is false.
                    continuation.resume(Result(0, null, msg))
                }
                karooSystem.removeConsumer(consumerId)
            }

            override fun onComplete() {
                // This path removes the consumer but does not resume the continuation.
                Timber.i("KarooSystem: Unhandled complete")
                karooSystem.removeConsumer(consumerId)
            }
        }

        listenerId = karooSystem.addConsumer(object : KarooSystemListener(consumerId) {
            // Registration sends the serialized request and this app's package name along with the
            // handler. A null controller means nothing is sent.
            override fun register(controller: IKarooSystem?) {
                controller?.addEventConsumer(
                    consumerId,
                    Bundle().apply {
                        putString(
                            "value",
                            defaultJson.encodeToString(KarooEventParams.serializer(), params)
                        )
                        putString("package", karooSystem.packageName)
                    },
                    handler,
                )
            }

            override fun unregister(controller: IKarooSystem?) {
                controller?.removeEventConsumer(consumerId)
            }
        })

        // On cancellation the consumer is removed, so the service stops delivering events for this
        // request.
        continuation.invokeOnCancellation {
            listenerId?.let { karooSystem.removeConsumer(it) }
        }
    }

    companion object { private const val TAG = "QuiverOdo" }
}
