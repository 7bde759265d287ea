/*
 * Serializable pairing claim carrying a code, with an optional device name defaulting to null.
 */
package fyi.quiver.karoo

import kotlinx.serialization.Serializable

@Serializable
data class PairClaimRequest(val code: String, val deviceName: String? = null)
