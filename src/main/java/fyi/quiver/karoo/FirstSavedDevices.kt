package fyi.quiver.karoo

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.ActiveRidePage
import io.hammerhead.karooext.models.ActiveRideProfile
import io.hammerhead.karooext.models.Bikes
import io.hammerhead.karooext.models.KarooEventParams
import io.hammerhead.karooext.models.Lap
import io.hammerhead.karooext.models.OnGlobalPOIs
import io.hammerhead.karooext.models.OnLocationChanged
import io.hammerhead.karooext.models.OnMapZoomLevel
import io.hammerhead.karooext.models.OnNavigationState
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.SavedDevices
import io.hammerhead.karooext.models.UserProfile
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.channels.awaitClose
import java.util.UUID
import kotlin.reflect.KClass

/**
 * Wait for the first SavedDevices event from the Karoo system.
 *
 * @return The first SavedDevices received.
 */
suspend fun KarooSystemService.firstSavedDevices() = callbackFlow<SavedDevices> {
    // Each SavedDevices event received is sent into this flow.
    val callback = SavedDevicesSender(this)
    // Throws IllegalArgumentException for any class without an entry in defaultParams.
    val event = SavedDevices::class.defaultParams
    // A fresh id per call keeps concurrent calls from sharing a consumer, and lets the error and
    // complete handlers remove exactly this one.
    val id = UUID.randomUUID().toString()
    // Error and complete close the flow, so first() throws rather than waits for an event.
    val onError = SavedDevicesOnError(
        onError = { close(IllegalStateException(it)) },
        service = this@firstSavedDevices,
        consumerId = id
    )
    val onComplete = SavedDevicesOnComplete(
        onComplete = { close() },
        service = this@firstSavedDevices,
        consumerId = id
    )
    val handler = SavedDevicesHandler(callback, onError, onComplete)

    // Register only after all handlers exist, since events can arrive as soon as this returns.
    val consumer = addConsumer(SavedDevicesListener(id, event, this@firstSavedDevices, handler))

    // Runs when first() cancels the flow after one value, or an error or completion closes it, so
    // the consumer is always removed once it has answered.
    awaitClose { removeConsumer(consumer) }
}.first()

/**
 * Default event parameters for a Karoo event type.
 */
private val KClass<*>.defaultParams: KarooEventParams
    get() = when (this) {
        // Add a class here before calling this for it; unlisted classes throw.
        RideState::class -> RideState.Params
        Lap::class -> Lap.Params
        UserProfile::class -> UserProfile.Params
        OnLocationChanged::class -> OnLocationChanged.Params
        OnGlobalPOIs::class -> OnGlobalPOIs.Params
        OnNavigationState::class -> OnNavigationState.Params
        OnMapZoomLevel::class -> OnMapZoomLevel.Params
        SavedDevices::class -> SavedDevices.Params
        Bikes::class -> Bikes.Params
        ActiveRideProfile::class -> ActiveRideProfile.Params
        ActiveRidePage::class -> ActiveRidePage.Params
        else -> throw IllegalArgumentException("No default KarooEventParams for $this")
    }
