/*
 * Serializable ingest result; missing keys decode to false or null defaults.
 */
package fyi.quiver.karoo

import kotlinx.serialization.Serializable

@Serializable
data class RideIngestResponse(
    val ok: Boolean = false,
    val imported: Boolean = false,
    val duplicate: Boolean = false,
    val odometerMiles: Double? = null,
)
