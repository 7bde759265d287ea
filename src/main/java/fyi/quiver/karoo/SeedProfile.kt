/*
 * Serializable pair of optional values, weight in kilograms and ftp, each of which may be null.
 */
package fyi.quiver.karoo

import kotlinx.serialization.Serializable

@Serializable
data class SeedProfile(
    val weightKg: Double?,
    val ftp: Int?,
)
