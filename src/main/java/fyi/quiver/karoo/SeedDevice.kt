package fyi.quiver.karoo

import kotlinx.serialization.Serializable

/**
 * Serializable description of a seeded device and its optional components.
 */
@Serializable
data class SeedDevice(
    val serial: String?,
    val name: String?,
    val manufacturer: String?,
    val kind: String?,
    val batteryBand: String?,
    val components: List<SeedComponent>? = null,
)
