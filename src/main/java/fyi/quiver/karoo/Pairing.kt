/*
 * Posts the trimmed code and device name as JSON to the pairing URL and turns the reply into
 * either a token or an error message.
 */
package fyi.quiver.karoo

import io.hammerhead.karooext.KarooSystemService
import kotlinx.serialization.json.Json

/**
 * Pairs the Karoo with a Quiver account by claiming a short code, sent
 * through the Karoo's system network.
 */
class Pairing(private val karooSystem: KarooSystemService) {

    data class Result(val token: String?, val error: String?)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    suspend fun claim(pairUrl: String, code: String, deviceName: String): Result {
        val payload = json.encodeToString(
            PairClaimRequest.serializer(),
            PairClaimRequest(code.trim(), deviceName)
        )
        val result = QuiverIngestClient(karooSystem).post(pairUrl, null, payload)
        val resp = result.body?.let {
            // A body that fails to decode becomes null, so the fallback messages below still
            // apply.
            try { json.decodeFromString(PairClaimResponse.serializer(), it) } catch (_: Throwable) { null }
        }
        if (result.success && resp?.token != null) {
            return Result(resp.token, null)
        }
        // The server's error text wins; otherwise a positive status code is reported, else the
        // transport error or a generic hint.
        val err = resp?.error
            ?: if (result.statusCode > 0) "Pairing failed (status ${result.statusCode})."
            else result.error ?: "Pairing failed — check your connection."
        return Result(null, err)
    }
}
