package fyi.quiver.karoo

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.Bikes
import io.hammerhead.karooext.models.SavedDevices
import io.hammerhead.karooext.models.UserProfile
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import io.hammerhead.karooext.models.KarooEvent
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first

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
            .map { it.toSeedDevice() }

        // The profile stays null on timeout rather than being sent with placeholder values.
        val profile = withTimeoutOrNull(8_000) { karooSystem.firstEvent<UserProfile>() }
            ?.let { profile -> SeedProfile(weightKg = profile.weight, ftp = profile.ftp) }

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

/** Components are keyed by their id; the key becomes the component's first field. */
private fun SavedDevices.SavedDevice.toSeedDevice(): SeedDevice = SeedDevice(
    details.serialNumber,
    name,
    details.manufacturer,
    kindFor(supportedDataTypes),
    details.lastBattery?.name,
    components?.takeIf { it.isNotEmpty() }?.map { (key, component) ->
        SeedComponent(
            key,
            component.serialNumber,
            component.lastBattery?.name,
        )
    },
)

/**
 * Waits for the first event of type [T] from the Karoo system, or returns null when none arrives
 * within [timeoutMs]. The consumer is removed once the flow closes.
 */
suspend inline fun <reified T : KarooEvent> KarooSystemService.firstEvent(
    timeoutMs: Long = 8_000L,
): T? = withTimeoutOrNull(timeoutMs) {
    callbackFlow<T> {
        // trySend never suspends inside the callback; later events may be dropped, since only the
        // first one is read.
        val id = addConsumer<T> { trySend(it) }
        // Runs when first() cancels the flow after one event or when the timeout cancels it, so
        // the consumer is removed either way.
        awaitClose { removeConsumer(id) }
    }.first()
}
