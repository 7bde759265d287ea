/*
 * Serializable result flags and counts; every field has a default, so decoding accepts input that
 * omits any key.
 */
package fyi.quiver.karoo

import kotlinx.serialization.Serializable

@Serializable
data class SeedResponse(
    val ok: Boolean = false,
    val bikesUpserted: Int = 0,
    val devicesUpserted: Int = 0,
    val profileUpdated: Boolean = false,
)
