/*
 * Serializable bundle of seed bikes and devices, plus a profile that may be null.
 */
package fyi.quiver.karoo

import kotlinx.serialization.Serializable

@Serializable
data class KarooSeedPayload(
    val bikes: List<SeedBike>,
    val devices: List<SeedDevice>,
    val profile: SeedProfile?,
)
