/*
 * Collects one snapshot each of bikes, saved devices and the user profile from the Karoo service,
 * then puts the text in the log, a status view and the clipboard. Each request registers a
 * temporary consumer, keeps its first event, and removes the consumer again. The three requests
 * run one after another, each with its own timeout.
 */
package fyi.quiver.karoo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.Bikes
import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.SavedDevices
import io.hammerhead.karooext.models.UserProfile
import java.time.Instant
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first

/** Registers a consumer with default params and returns the first event it delivers. */
private suspend inline fun <reified T : KarooEvent> KarooSystemService.firstEvent(): T =
    callbackFlow {
        val id = addConsumer<T> { trySend(it) }
        // Runs when first() cancels the flow after one value, or when a timeout cancels it, so the
        // consumer is removed either way.
        awaitClose { removeConsumer(id) }
    }.first()

/** Connect, pull one snapshot of each entity + profile, render to the UI + Log + clipboard. */
internal suspend fun dumpSnapshot(
    karooSystem: KarooSystemService,
    status: TextView,
    activity: SettingsActivity,
) {
    // The callback is ignored; the requests below do not wait for it and rely on their own
    // timeouts.
    karooSystem.connect { /* connected */ }
    val sb = StringBuilder()
    sb.appendLine("=== QUIVER KAROO PROBE ===")
    sb.appendLine("at ${Instant.now()}")

    // Timeouts add up, so a silent service can delay output by up to 24 seconds; null prints as
    // "timeout/null".
    val bikes = withTimeoutOrNull(8_000) { karooSystem.firstEvent<Bikes>() }
    sb.appendLine().appendLine("BIKES (${bikes?.bikes?.size ?: "timeout/null"}):")
    bikes?.bikes?.forEach { sb.appendLine("  $it") }

    val devices = withTimeoutOrNull(8_000) { karooSystem.firstEvent<SavedDevices>() }
    sb.appendLine().appendLine("SAVED DEVICES (${devices?.devices?.size ?: "timeout/null"}):")
    devices?.devices?.forEach { sb.appendLine("  $it") }

    val profile = withTimeoutOrNull(8_000) { karooSystem.firstEvent<UserProfile>() }
    sb.appendLine().appendLine("USER PROFILE: ${profile?.toString() ?: "timeout/null"}")

    val out = sb.toString()
    Log.i("QuiverProbe", out)
    status.text = out
    try {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("quiver-probe", out))
    } catch (_: Throwable) { /* non-fatal */ }
    // Shown even when the clipboard copy failed above.
    Toast.makeText(activity, "Snapshot copied to clipboard", Toast.LENGTH_SHORT).show()
    try { karooSystem.disconnect() } catch (_: Throwable) { /* non-fatal */ }
}
