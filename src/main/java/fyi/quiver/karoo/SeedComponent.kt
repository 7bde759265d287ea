package fyi.quiver.karoo

import kotlinx.serialization.Serializable

/**
 * A single component belonging to a [SeedDevice].
 *
 * @property role Role of the component; may be null.
 * @property serial Serial of the component as a string; may be null.
 * @property batteryBand Battery band of the component; may be null.
 */
@Serializable
data class SeedComponent(
    val role: String?,
    val serial: String?,
    val batteryBand: String?,
)
