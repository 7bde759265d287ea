package fyi.quiver.karoo

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.Bikes
import io.hammerhead.karooext.models.SavedDevices
import io.hammerhead.karooext.models.UserProfile
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString

/**
 * Pulls the "profile/garage" entities off the Karoo OS via
 * [KarooSystemService] and POSTs them to Quiver.
 *
 * Reads, in order:
 *   1. Bikes (id, name)
 *   2. Enabled saved sensors / devices
 *   3. UserProfile (weight, FTP)
 *
 * Each read takes only the first event and gives up after 8 seconds, leaving
 * that part empty (or the profile null).
 */
class GarageSync(private val karooSystem: KarooSystemService) {

    /**
     * ignoreUnknownKeys lets the response carry fields SeedResponse lacks; encodeDefaults sends
     * default-valued fields instead of dropping them.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The three reads run one after another, so a silent system can stall this for about 24
     * seconds.
     */
    suspend fun buildPayload(): KarooSeedPayload {
        val bikes = withTimeoutOrNull(8_000) { karooSystem.firstEvent<Bikes>() }
            ?.bikes
            .orEmpty()
            .map { SeedBike(it.id, it.name) }

        // Devices with enabled false are left out of the payload.
        val devices = withTimeoutOrNull(8_000) { karooSystem.firstEvent<SavedDevices>() }
            ?.devices
            .orEmpty()
            .filter { it.enabled }
            .map { toSeedDevice(it) }

        // The profile stays null on timeout rather than being sent with placeholder values.
        val profile = withTimeoutOrNull(8_000) { karooSystem.firstEvent<UserProfile>() }
            ?.let { profile -> SeedProfile(weight = profile.weight, ftp = profile.ftp) }

        return KarooSeedPayload(bikes = bikes, devices = devices, profile = profile)
    }

    data class Result(val ok: Boolean, val statusCode: Int, val summary: String)

    suspend fun sync(url: String, token: String): Result {
        val payload = buildPayload()
        val body = json.encodeToString(payload)
        val outcome = QuiverIngestClient(karooSystem).post(url, token, body)
        if (!outcome.success) {
            return Result(
                ok = false,
                statusCode = outcome.statusCode,
                summary = "Sync failed (status ${outcome.statusCode}${outcome.error?.let { ", $it" } ?: ""}). Queued + retried if offline.",
            )
        }
        /**
         * A missing or unparseable body still counts as success; decoding "" fails, so the summary
         * falls back to the status code.
         */
        val resp = runCatching { json.decodeFromString<SeedResponse>(outcome.body ?: "") }.getOrNull()
        val summary = if (resp != null) buildString {
            append("Garage synced: ")
            append("${resp.bikesUpserted} bike(s) · ")
            append("${resp.devicesUpserted} sensor(s)")
            if (resp.profileUpdated) append(" · profile ✓")
        } else {
            "Garage synced (status ${outcome.statusCode})."
        }
        return Result(ok = true, statusCode = outcome.statusCode, summary = summary)
    }
}
