/*
 * Serializable record pairing a bike's external identifier with its name.
 */
package fyi.quiver.karoo

import kotlinx.serialization.Serializable

@Serializable
data class SeedBike(
    val externalUid: String,
    val name: String,
)
