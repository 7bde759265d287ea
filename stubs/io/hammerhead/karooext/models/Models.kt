/*
 * Stand-in for karoo-ext's models (io.hammerhead.karooext.models), which no registry here serves:
 * the events and params this project names, with only the fields it reads.
 */
package io.hammerhead.karooext.models

import kotlinx.serialization.Serializable

abstract class KarooEvent

/** What a consumer asks the Karoo OS for. */
@Serializable
sealed class KarooEventParams

@Serializable
sealed class RideState : KarooEvent() {
    @Serializable data object Idle : RideState()
    @Serializable data object Recording : RideState()
    @Serializable data object Paused : RideState()
    @Serializable data object Params : KarooEventParams()
}

@Serializable
data class Bikes(val bikes: List<Bike>) : KarooEvent() {
    @Serializable data class Bike(val id: String, val name: String)
    @Serializable data object Params : KarooEventParams()
}

enum class BatteryStatus { GOOD, LOW, CRITICAL }

@Serializable
data class SavedDevices(val devices: List<SavedDevice>) : KarooEvent() {
    @Serializable
    data class SavedDevice(
        val name: String,
        val enabled: Boolean,
        val supportedDataTypes: List<String>,
        val details: Details,
        val components: Map<String, Component>? = null,
    )
    @Serializable data class Details(val serialNumber: String?, val manufacturer: String?, val lastBattery: BatteryStatus? = null)
    @Serializable data class Component(val serialNumber: String?, val lastBattery: BatteryStatus? = null)
    @Serializable data object Params : KarooEventParams()
}

@Serializable
data class UserProfile(val weight: Double, val ftp: Int) : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
data class OnStreamState(val state: StreamState) : KarooEvent() {
    @Serializable data class StartStreaming(val dataTypeId: String) : KarooEventParams()
}

/**
 * Streaming is the only state in this stub, unlike karoo-ext, whose StreamState also has
 * Searching, Idle and NotAvailable; JSON naming any of those fails to decode here.
 */
@Serializable
sealed class StreamState {
    @Serializable data class Streaming(val dataPoint: DataPoint?) : StreamState()
}

@Serializable
data class DataPoint(val singleValue: Double?)

@Serializable
data class OnHttpResponse(val state: HttpResponseState) : KarooEvent() {
    @Serializable
    class MakeHttpRequest(
        val method: String,
        val url: String,
        val headers: Map<String, String>,
        val body: ByteArray?,
        val waitForConnection: Boolean,
    ) : KarooEventParams()
}

@Serializable
sealed class HttpResponseState {
    @Serializable data object Queued : HttpResponseState()
    @Serializable data object InProgress : HttpResponseState()
    @Serializable class Complete(val statusCode: Int, val body: ByteArray?, val error: String?) : HttpResponseState()
}

// Named by the project's params tables only; the Karoo OS stand-in sends none of them.
class Lap : KarooEvent() { @Serializable data object Params : KarooEventParams() }
class OnLocationChanged : KarooEvent() { @Serializable data object Params : KarooEventParams() }
class OnGlobalPOIs : KarooEvent() { @Serializable data object Params : KarooEventParams() }
class OnNavigationState : KarooEvent() { @Serializable data object Params : KarooEventParams() }
class OnMapZoomLevel : KarooEvent() { @Serializable data object Params : KarooEventParams() }
class ActiveRideProfile : KarooEvent() { @Serializable data object Params : KarooEventParams() }
class ActiveRidePage : KarooEvent() { @Serializable data object Params : KarooEventParams() }
