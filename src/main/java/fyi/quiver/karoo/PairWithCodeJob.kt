/*
 * Connects the Karoo service, runs the claim off the main thread, then applies the outcome to the
 * settings views and preferences in the calling context before disconnecting.
 */
package fyi.quiver.karoo

import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import io.hammerhead.karooext.KarooSystemService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Claims a device token for the user's pairing code. The claim URL is derived
// from the ingest URL; on success the token is saved and shown.

         internal suspend fun pairWithCode(
             activity: SettingsActivity,
             karooSystem: KarooSystemService,
             tokenInput: EditText,
             pairCodeInput: EditText,
             status: TextView, code: String,
         ) {
             karooSystem.connect { }
             // Everything before the first "/api/" is kept, so an ingest URL ending in
             // /api/rides/ingest becomes the same host plus /api/karoo/pair/claim; without "/api/"
             // the whole URL is kept.
             val claimUrl = "${activity.prefs.ingestUrl.substringBefore("/api/")}/api/karoo/pair/claim"
             val result = withContext(Dispatchers.IO) {
                 try {
                     Pairing(karooSystem).claim(claimUrl, code, "Karoo")
                 } catch (t: Throwable) {
                     // Any thrown error becomes a token-less result, so the failure branch and the
                     // disconnect below still run.
                     Pairing.Result(null, "Pairing error: ${t.message}")
                 }
             }
             if (result.token != null) {
                 activity.prefs.deviceToken = result.token
                 tokenInput.setText(result.token)
                 pairCodeInput.setText("")
                 status.text = activity.getString(R.string.pair_ok)
                 Toast.makeText(activity, R.string.pair_ok, Toast.LENGTH_LONG).show()
             } else {
                 val errorMessage = result.error ?: activity.getString(R.string.pairing)
                 status.text = errorMessage
                 Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
             }
             // A disconnect failure is swallowed so it cannot surface after the views are updated.
             runCatching { karooSystem.disconnect() }
         }
