/*
 * Serializable payload for uploading one finished ride with its distance, moving time, end
 * timestamp and devices.
 */
package fyi.quiver.karoo

import kotlinx.serialization.Serializable

@Serializable
internal data class RideUpload(
    val bikeId: String?,
    val source: String = "hammerhead",
    val externalId: String,
    val distanceMeters: Double,
    val movingTimeS: Long,
    val rideEndedAt: String,
    val devices: List<RideDevice>,
)
