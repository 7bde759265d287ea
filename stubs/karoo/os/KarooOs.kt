/*
 * Stand-in for the Karoo OS (the device), which can't be had here: the in-process system that
 * io.hammerhead.karooext.KarooSystemService.connect binds to. It holds the device's bikes, saved
 * devices, user profile and ride state, set by a test or the start example; it sends each
 * consumer the event its params ask for, at once and on every change, streams data-type values,
 * and carries out each MakeHttpRequest for real over HttpURLConnection.
 */
package karoo.os

import android.os.Bundle
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.Bikes
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.HttpResponseState
import io.hammerhead.karooext.models.KarooEventParams
import io.hammerhead.karooext.models.OnHttpResponse
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.SavedDevices
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.UserProfile
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object KarooOs : IKarooSystem {
    private val consumers = ConcurrentHashMap<String, Pair<KarooEventParams, IHandler>>()
    private val streamed = ConcurrentHashMap<String, Double>()
    // One thread delivers all events, in the order they happened; requests run beside it.
    private val events = Executors.newSingleThreadExecutor { Thread(it, "karoo-os-events").apply { isDaemon = true } }
    private val network = Executors.newCachedThreadPool { Thread(it, "karoo-os-http").apply { isDaemon = true } }

    var bikes = Bikes(emptyList())
        set(value) { field = value; publish { it == Bikes.Params } }
    var savedDevices = SavedDevices(emptyList())
        set(value) { field = value; publish { it == SavedDevices.Params } }
    var userProfile: UserProfile? = null
        set(value) { field = value; publish { it == UserProfile.Params } }
    var rideState: RideState = RideState.Idle
        set(value) { field = value; publish { it == RideState.Params } }

    /** A new value of a data type, e.g. TYPE_DISTANCE_ID in metres, for every consumer streaming it. */
    fun stream(dataTypeId: String, value: Double) {
        streamed[dataTypeId] = value
        publish { it is OnStreamState.StartStreaming && it.dataTypeId == dataTypeId }
    }

    override fun addEventConsumer(id: String, bundle: Bundle, handler: IHandler) {
        val params = defaultJson.decodeFromString(KarooEventParams.serializer(), bundle.getString("value")!!)
        if (params is OnHttpResponse.MakeHttpRequest) {
            network.execute { handler.onNext(valueBundle(encode(OnHttpResponse(request(params))))) }
            return
        }
        consumers[id] = params to handler
        send(params, handler)
    }

    override fun removeEventConsumer(id: String) {
        consumers.remove(id)
    }

    private fun publish(matches: (KarooEventParams) -> Boolean) =
        consumers.values.filter { matches(it.first) }.forEach { (params, handler) -> send(params, handler) }

    // The event is taken now, so quick changes each reach the consumer in turn.
    private fun send(params: KarooEventParams, handler: IHandler) {
        val event = when (params) {
            RideState.Params -> defaultJson.encodeToString(RideState.serializer(), rideState)
            Bikes.Params -> defaultJson.encodeToString(Bikes.serializer(), bikes)
            SavedDevices.Params -> defaultJson.encodeToString(SavedDevices.serializer(), savedDevices)
            UserProfile.Params -> userProfile?.let { defaultJson.encodeToString(UserProfile.serializer(), it) }
            is OnStreamState.StartStreaming -> streamed[params.dataTypeId]?.let {
                defaultJson.encodeToString(OnStreamState.serializer(), OnStreamState(StreamState.Streaming(DataPoint(it))))
            }
            else -> null
        } ?: return
        events.execute { handler.onNext(valueBundle(event)) }
    }

    private fun encode(event: OnHttpResponse) = defaultJson.encodeToString(OnHttpResponse.serializer(), event)

    private fun valueBundle(value: String) = Bundle().apply { putString("value", value) }

    private fun request(params: OnHttpResponse.MakeHttpRequest): HttpResponseState.Complete = try {
        val connection = URL(params.url).openConnection() as HttpURLConnection
        connection.requestMethod = params.method
        params.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        params.body?.let { body ->
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
        }
        val status = connection.responseCode
        val body = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() }
        HttpResponseState.Complete(status, body, null)
    } catch (e: IOException) {
        HttpResponseState.Complete(0, null, e.toString())
    }
}
