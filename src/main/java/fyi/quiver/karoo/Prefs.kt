package fyi.quiver.karoo

import android.content.Context
import android.content.SharedPreferences

/**
 * The Quiver device token (obtained via [Pairing]), the bike rides are logged
 * to, and the ingest endpoint.
 */
class Prefs(context: Context) {

    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * Unset reads as an empty string. Writes are trimmed, so a whitespace-only token reads as
     * blank and hasToken is false.
     */
    var deviceToken: String
        get() = sp.getString(KEY_TOKEN, "").orEmpty()
        set(value) = sp.edit().putString(KEY_TOKEN, value.trim()).apply()

    /** Bike each ride is logged to; null when unset or blank. */
    var bikeId: String?
        get() = sp.getString(KEY_BIKE, null)?.trim()?.takeIf { it.isNotBlank() }
        set(value) = sp.edit().putString(KEY_BIKE, value?.trim()?.takeIf { it.isNotBlank() }).apply()

    /**
     * A blank stored or assigned value falls back to DEFAULT_URL, so the endpoint is never empty
     * and cannot be cleared.
     */
    var ingestUrl: String
        get() = sp.getString(KEY_URL, DEFAULT_URL).orEmpty().ifBlank { DEFAULT_URL }
        set(value) = sp.edit().putString(KEY_URL, value.trim().ifBlank { DEFAULT_URL }).apply()

    val hasToken: Boolean
        get() = deviceToken.isNotBlank()

    companion object {
        private const val NAME = "quiver_odometer_prefs"
        private const val KEY_TOKEN = "device_token"
        private const val KEY_BIKE = "bike_id"
        private const val KEY_URL = "ingest_url"
        const val DEFAULT_URL = "https://rides.example/api/ride/ingest"
    }
}
