package fyi.quiver.karoo

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.ActiveRidePage
import io.hammerhead.karooext.models.ActiveRideProfile
import io.hammerhead.karooext.models.Bikes
import io.hammerhead.karooext.models.Lap
import io.hammerhead.karooext.models.OnGlobalPOIs
import io.hammerhead.karooext.models.OnLocationChanged
import io.hammerhead.karooext.models.OnMapZoomLevel
import io.hammerhead.karooext.models.OnNavigationState
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.SavedDevices
import io.hammerhead.karooext.models.UserProfile
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import java.util.UUID

/**
 * Listens for [Bikes] events and returns the first one received; the consumer is
 * removed once the flow closes.
 */
@Suppress("ThrowsCount")
suspend fun firstEvent(service: KarooSystemService) = callbackFlow<Bikes> {
    // The subject is always Bikes, so this always yields Bikes.Params and the else branch is never
    // reached.
    val params = when (Bikes::class) {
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
        else -> throw IllegalArgumentException("No default KarooEventParams for ${Bikes::class}")
    }

    // A fresh random id keeps this consumer apart from others on the same service.
    val consumerId = UUID.randomUUID().toString()
    // Error and complete close the flow, so first() throws rather than waits, and remove the
    // consumer by consumerId; closing the flow removes it by the returned handle.
    val consumer = FirstEventHandler(
        onNextCallback = FirstEventSender(this),
        onErrorCallback = FirstEventOnError({ close(IllegalStateException(it)) }, service, consumerId),
        onCompleteCallback = FirstEventOnComplete({ close() }, service, consumerId),
    )

    val consumerHandle = service.addConsumer(
        FirstEventListener(
            id = consumerId,
            params = params,
            service = service,
            consumer = consumer,
        ),
    )

    // Suspends until first() cancels the flow after the first Bikes value arrives, or an error
    // or completion closes it. Then the consumer is removed.
    awaitClose(FirstEventRemoveConsumer(service, consumerHandle))
}.first()
