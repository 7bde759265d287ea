/*
 * Serializable device record: nullable serial, required name and kind strings.
 */
package fyi.quiver.karoo

import kotlinx.serialization.Serializable

@Serializable
data class RideDevice(
    val serial: String?,
    val name: String,
    val kind: String,
)
