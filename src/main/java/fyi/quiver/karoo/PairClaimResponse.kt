/*
 * Serializable claim reply whose token and error both default to null when absent from input.
 */
package fyi.quiver.karoo

import kotlinx.serialization.Serializable

@Serializable
data class PairClaimResponse(val token: String? = null, val error: String? = null)
