/*
 * Runs as a Karoo extension service that mirrors cumulative distance, ride time and the enabled
 * saved devices, and turns each finished ride into a JSON upload. onCreate connects to the Karoo
 * system and starts collector coroutines; RideState events drive onRideState, which snapshots the
 * mirrored values when Recording or Paused gives way to Idle, resets them and hands the snapshot
 * to finishRide on a single-thread dispatcher. finishRide stores the body in PendingQueue before
 * flushQueue posts every queued entry under a mutex, so unsent rides are retried on the next
 * connect or ride end. Small helpers wrap Karoo consumer callbacks as flows and label devices by
 * data type.
 */
package fyi.quiver.karoo

import android.util.Log
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.extension.KarooExtension
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.SavedDevices
import java.time.Instant
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.StreamState
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.mapNotNull

/**
 * Karoo half of Quiver's odometer.
 *
 * Streams TYPE_DISTANCE_ID / TYPE_RIDE_TIME_ID, keeps the enabled saved devices current
 * with a SavedDevices consumer, and posts the ride to Quiver's ingest endpoint when a
 * ride transitions to Idle; rides stay queued until the ingest accepts or rejects them.
 */
class OdometerExtension : KarooExtension(EXTENSION_ID, "1") {

    companion object {
        /**
         * Passed to the KarooExtension constructor together with the version string "1".
         */
        const val EXTENSION_ID = "quiver-odometer"
        private const val TAG = "QuiverOdo"
    }

    private lateinit var karooSystem: KarooSystemService
    private lateinit var prefs: Prefs
    private lateinit var queue: PendingQueue
    private lateinit var ingest: QuiverIngestClient

    /**
     * encodeDefaults writes RideUpload properties that still hold their default values into the
     * body instead of omitting them.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * SupervisorJob lets one failed collector end without cancelling its siblings or pending
     * sends.
     */
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * One thread runs every finishRide and connect-time flush, in the order they were launched;
     * onDestroy closes it.
     */
    private val senderDispatcher = java.util.concurrent.Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Even on one thread, a flush that suspends could let another start; the lock makes a second
     * flush wait for the first to finish.
     */
    private val senderLock = Mutex()
    /**
     * Holds the four collector jobs so that onDestroy can cancel them.
     */
    private val jobs = mutableListOf<Job>()

    // Live sensor state, reset at each ride end.
    @Volatile private var latestDistanceMeters = 0.0
    /**
     * Kept as the Double the stream delivers; finishRide rounds it to whole seconds.
     */
    @Volatile private var latestRideTimeMs = 0.0

    // Enabled saved devices, mirrored continuously by the SavedDevices consumer.
    @Volatile private var latestDevices: List<SavedDevices.SavedDevice> = emptyList()

    // Ride-boundary tracking.
    @Volatile private var previousRideState: RideState? = null
    /**
     * Null between rides; set at the first Recording event and later used as the ride's
     * externalId.
     */
    @Volatile private var rideStartEpochMs: Long? = null

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate: starting Quiver odometer sync")

        prefs = Prefs(applicationContext)
        queue = PendingQueue(applicationContext)
        karooSystem = KarooSystemService(applicationContext)
        ingest = QuiverIngestClient(karooSystem)

        // Flushes rides left queued by earlier sessions as soon as the connection comes up.
        karooSystem.connect { connected ->
            Log.i(TAG, "Karoo system connected=$connected")
            if (connected) scope.launch(senderDispatcher) { flushQueue() }
        }

        // Continuously mirror the ride's cumulative distance + moving time.
        jobs += scope.launch {
            // Only Streaming values arrive here, so the last value is kept while the stream is in
            // any other state.
            karooSystem.streamValue("TYPE_DISTANCE_ID").collect { latestDistanceMeters = it }
        }
        jobs += scope.launch {
            karooSystem.streamValue("TYPE_RIDE_TIME_ID").collect { latestRideTimeMs = it }
        }

        // Continuously mirror the enabled device list; it is only read at ride end.
        jobs += scope.launch {
            // Disabled devices are dropped here, so a snapshot never lists them.
            karooSystem.consumerFlow<SavedDevices>()
                .collect { state -> latestDevices = state.devices.filter { it.enabled } }
        }

        // Ride boundaries.
        jobs += scope.launch {
            // Events are handled one at a time in arrival order, which onRideState relies on to
            // compare with previousRideState.
            karooSystem.consumerFlow<RideState>()
                .collect { state -> onRideState(state) }
        }
    }

    private fun onRideState(state: RideState) {
        // Computed from the state before this event. Recording→Paused→Idle finishes one ride;
        // Idle→Idle finishes nothing.
        val wasActive = previousRideState is RideState.Recording || previousRideState is RideState.Paused
        when (state) {
            is RideState.Recording -> {
                // A Paused→Recording resume keeps the original start time.
                if (rideStartEpochMs == null) {
                    rideStartEpochMs = System.currentTimeMillis()
                    Log.i(TAG, "ride started, externalId=$rideStartEpochMs")
                }
            }
            is RideState.Idle -> {
                if (wasActive) {
                    // Captured before the reset, so a new ride starting immediately writes to
                    // fresh fields without altering this snapshot.
                    val snapshot = FinishedRide(
                        startedAtMs = rideStartEpochMs,
                        distanceMeters = latestDistanceMeters,
                        movingTimeMs = latestRideTimeMs,
                        devices = latestDevices,
                    )
                    resetRideState()
                    scope.launch(senderDispatcher) { finishRide(snapshot) }
                }
            }
            is RideState.Paused -> { /* stays "active"; recording may resume */ }
        }
        // Updated last so the next event is compared with this one.
        previousRideState = state
    }

    private fun resetRideState() {
        rideStartEpochMs = null
        latestDistanceMeters = 0.0
        latestRideTimeMs = 0.0
    }

    private data class FinishedRide(
        val startedAtMs: Long?,
        val distanceMeters: Double,
        val movingTimeMs: Double,
        val devices: List<SavedDevices.SavedDevice>,
    )

    private suspend fun finishRide(ride: FinishedRide) {
        // Post/queue failures must never affect the ride: it's already safe on the Karoo.
        // No reset here (resetRideState at the boundary does that) and no rethrow.
        try {
            // Example: 3,725,600 ms → 3725.6 s → 3726.
            val movingSeconds = (ride.movingTimeMs / 1000.0).roundToLong()
            // If no Recording event was seen, the current time stands in as the id.
            val externalId = (ride.startedAtMs ?: System.currentTimeMillis()).toString()
            // rideEndedAt is the moment the upload is built, as an ISO-8601 instant.
            val upload = RideUpload(
                bikeId = prefs.bikeId,
                externalId = externalId,
                distanceMeters = ride.distanceMeters,
                movingTimeS = movingSeconds,
                rideEndedAt = Instant.now().toString(),
                devices = ride.devices.map { it.toRideDevice() },
            )
            val body = json.encodeToString(RideUpload.serializer(), upload)
            Log.i(TAG, "ride finished: ${"%.1f".format(ride.distanceMeters)}m, ${movingSeconds}s, ${upload.devices.size} devices")
            // Queued before any network attempt, so a failed or interrupted post leaves the ride
            // available for a later flush.
            queue.enqueue(externalId, body)
            flushQueue()
        } catch (t: Throwable) {
            Log.e(TAG, "finishRide failed (ride data is safe on the Karoo regardless)", t)
        }
    }

    /** Post every queued ride; drop client rejections other than 401/403, keep the rest for retry. */
    private suspend fun flushQueue(): Unit = senderLock.withLock {
        // Without a token nothing is sent or removed; every ride waits for a later flush.
        val token = prefs.deviceToken
        if (token.isBlank()) {
            Log.w(TAG, "no device token set — leaving ${queue.all().size} ride(s) queued")
            return
        }
        val url = prefs.ingestUrl
        for ((id, body) in queue.all()) {
            // An exception becomes a Result with code 0, outside 400..499, so the ride is kept for
            // retry.
            val result = runCatching { ingest.post(url, token, body) }
                .getOrElse { QuiverIngestClient.Result(0, null, it.message) }
            when {
                result.success -> {
                    queue.remove(id)
                    Log.i(TAG, "ride $id accepted: ${result.body}")
                }
                // 401/403 are not dropped; they fall through to the retry branch.
                result.statusCode in 400..499 && result.statusCode != 401 && result.statusCode != 403 -> {
                    // Example: 422 is dropped for good, while 401, 403, 500 and 0 stay queued.
                    Log.w(TAG, "ride $id rejected ${result.statusCode}, dropping: ${result.body}")
                    queue.remove(id)
                }
                else -> {
                    // No delay or attempt limit applies; the ride is simply retried on the next
                    // flush.
                    Log.w(TAG, "ride $id not sent (status=${result.statusCode} err=${result.error}); will retry")
                }
            }
        }
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        // Collectors stop before the disconnect, so no callback writes to state during teardown;
        // rides already enqueued survive in the queue.
        jobs.forEach { it.cancel() }
        runCatching { karooSystem.disconnect() }
        scope.cancel()
        senderDispatcher.close()
        super.onDestroy()
    }
}

/**
 * Wraps a Karoo stream consumer as a flow of single values; the consumer is removed when the
 * collector is cancelled.
 */
private fun KarooSystemService.streamValue(dataTypeId: String): Flow<Double> = callbackFlow {
    val eventParams = OnStreamState.StartStreaming(dataTypeId)
    val id = addConsumer(eventParams) { event: OnStreamState ->
        event.state.let { state ->
            when (state) {
                is StreamState.Streaming -> {
                    // Data points without a single value are skipped, and a failed trySend drops
                    // the value without error.
                    state.dataPoint?.singleValue?.let { value ->
                        trySend(value)
                    }
                }
                else -> Unit
            }
        }
    }

    awaitClose { removeConsumer(id) }
}.mapNotNull { it }

/**
 * The reified type selects which Karoo event the consumer subscribes to; cancelling collection
 * removes the consumer.
 */
private inline fun <reified T : KarooEvent> KarooSystemService.consumerFlow(): Flow<T> = callbackFlow {
    val id = addConsumer<T> { event: T ->
        trySend(event)
    }

    awaitClose { removeConsumer(id) }
}

/**
 * Sends the serial number, the name and the kind derived from the device's supported data types.
 */
private fun SavedDevices.SavedDevice.toRideDevice(): RideDevice =
    RideDevice(details.serialNumber, name, kindFor(supportedDataTypes))

// Maps a device's supported data types to a coarse device kind; the first matching kind wins.
fun kindFor(supportedDataTypes: List<String>): String {
    // The set gives constant-time lookups, and duplicate ids collapse.
    val dataTypes = supportedDataTypes.toHashSet()

    fun has(vararg dataTypeIds: String): Boolean = dataTypeIds.any { dataTypes.contains(it) }

    // Example: a device reporting power and cadence is "power-meter", cadence alone gives
    // "cadence", and an empty list gives "other".
    return when {
        has("TYPE_POWER_ID") -> "power-meter"
        has("TYPE_SHIFTING_FRONT_GEAR_ID", "TYPE_SHIFTING_REAR_GEAR_ID", "TYPE_SHIFTING_BATTERY_ID") -> "shifting"
        has("TYPE_RADAR_ID") -> "radar"
        has("TYPE_HEART_RATE_ID") -> "heart-rate"
        has("TYPE_CADENCE_ID", "TYPE_CAD_CADENCE_ID") -> "cadence"
        has("TYPE_SPEED_ID", "TYPE_SPD_SPEED_ID") -> "speed"
        else -> "other"
    }
}
