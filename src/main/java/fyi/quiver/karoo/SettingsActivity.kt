/*
 * Provides a settings screen where the user enters a device token, an optional bike id and an
 * ingest URL, stores them in Prefs, and starts pairing, test, garage sync, backfill and snapshot
 * tasks from buttons. Before running, each action handler except the snapshot probe writes the
 * current field values into prefs, so every task sees what is on screen rather than what was saved
 * earlier. Test, sync and backfill stop with a toast when no token is stored. Each task runs as a
 * coroutine on a main-thread scope, and the slow work goes either to the IO dispatcher or to
 * same-named functions that take more arguments. onDestroy cancels that scope.
 */
package fyi.quiver.karoo

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import io.hammerhead.karooext.KarooSystemService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class SettingsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any click handler is set up, so every handler can read it.
     */
    lateinit var prefs: Prefs
    /**
     * Jobs launched here resume on the UI thread, so they can set view text directly after
     * suspending calls.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefs = Prefs(this)

        val pairCodeInput: EditText = findViewById(R.id.pairCodeInput)
        val tokenInput: EditText = findViewById(R.id.tokenInput)
        val bikeInput: EditText = findViewById(R.id.bikeInput)
        val urlInput: EditText = findViewById(R.id.urlInput)
        val statusText: TextView = findViewById(R.id.statusText)

        // Fields start from the stored values, and a null bike id shows as an empty box.
        tokenInput.setText(prefs.deviceToken)
        bikeInput.setText(prefs.bikeId ?: "")
        urlInput.setText(prefs.ingestUrl)

        // Pair with a code instead of typing the token.
        findViewById<Button>(R.id.pairButton).setOnClickListener {
            val code = pairCodeInput.text.toString().trim()
            if (code.isBlank()) {
                Toast.makeText(this, R.string.pair_code_missing, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            prefs.ingestUrl = urlInput.text.toString().trim()
                .ifBlank { "https://odometer.example/api/ride/ingest" }
            pairWithCode(code, statusText, tokenInput, pairCodeInput)
        }

        findViewById<Button>(R.id.saveButton).setOnClickListener {
            val newToken = tokenInput.text.toString().trim()
            prefs.deviceToken = newToken
            // A blank bike id is stored as null, which the status line below shows as "(server
            // decides)".
            prefs.bikeId = bikeInput.text.toString().trim().takeIf { it.isNotBlank() }
            val url = urlInput.text.toString().trim()
                .ifBlank { "https://odometer.example/api/ride/ingest" }
            prefs.ingestUrl = url
            // Only a non-empty token without the expected prefix triggers the warning. An empty
            // token is saved with the plain confirmation.
            val warn = newToken.isNotEmpty() && !newToken.startsWith("qvr_")
            Toast.makeText(
                this,
                getString(if (warn) R.string.token_warn else R.string.saved),
                Toast.LENGTH_SHORT
            ).show()
            // Reads back from prefs, so it shows the normalized values, such as the default URL in
            // place of a blank field.
            statusText.text = "Saved. Bike: ${prefs.bikeId ?: "(server decides)"}\nURL: ${prefs.ingestUrl}"
        }

        findViewById<Button>(R.id.testButton).setOnClickListener {
            // Persist whatever's in the fields first.
            prefs.deviceToken = tokenInput.text.toString().trim()
            // The test ping also saves the bike id, while sync and backfill below save only the
            // token and URL.
            prefs.bikeId = bikeInput.text.toString().trim().takeIf { it.isNotBlank() }
            prefs.ingestUrl = urlInput.text.toString().trim()
                .ifBlank { "https://odometer.example/api/ride/ingest" }
            if (!prefs.hasToken) {
                Toast.makeText(this, R.string.token_missing, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            sendTestPing(statusText)
        }

        findViewById<Button>(R.id.syncButton).setOnClickListener {
            prefs.deviceToken = tokenInput.text.toString().trim()
            prefs.ingestUrl = urlInput.text.toString().trim()
                .ifBlank { "https://odometer.example/api/ride/ingest" }
            if (!prefs.hasToken) {
                Toast.makeText(this, R.string.token_missing, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            syncGarage(statusText)
        }

        findViewById<Button>(R.id.backfillButton).setOnClickListener {
            prefs.deviceToken = tokenInput.text.toString().trim()
            prefs.ingestUrl = urlInput.text.toString().trim()
                .ifBlank { "https://odometer.example/api/ride/ingest" }
            if (!prefs.hasToken) {
                Toast.makeText(this, R.string.token_missing, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Needs all-files access.
            if (!hasAllFilesAccess()) {
                // The token check comes first. After the user grants access in system settings,
                // they must press the button again, because nothing resumes the backfill.
                statusText.text = getString(R.string.storage_needed)
                requestAllFilesAccess()
                return@setOnClickListener
            }
            backfillRides(statusText)
        }

        findViewById<Button>(R.id.probeButton).setOnClickListener {
            dumpSnapshot(statusText)
        }
    }

    // MANAGE_EXTERNAL_STORAGE exists from API 30; older versions need no check.
    private fun hasAllFilesAccess(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()

    private fun requestAllFilesAccess() {
        // The per-app intent can fail to resolve, so it falls back to the generic list. A failure
        // of the fallback is swallowed too.
        runCatching {
            startActivity(
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    .setData(Uri.parse("package:$packageName"))
            )
        }.onFailure {
            // Fall back to the generic all-files list.
            runCatching { startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)) }
        }
    }

    private fun backfillRides(status: TextView) {
        status.text = getString(R.string.backfilling)
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // The progress callback runs off the main thread, so view updates go through
                    // runOnUiThread; once the screen is gone it ends the run instead.
                    FitBackfill(prefs).run { uploaded, total ->
                        ensureActive()
                        // The callback receives the running and total counts, for example 3 and
                        // 10, which shows "3 / 10".
                        runOnUiThread { status.text = "Uploading rides… $uploaded / $total" }
                    }
                }.onFailure { e ->
                    Log.e("QuiverOdo", "backfill error", e)
                }
            }
            // A failure shows its error instead of a summary, and the coroutine does not crash.
            val summary = result.fold({ it.summary() }, { e -> "Backfill error: ${e.message}" })
            // This runs back on the main dispatcher after withContext, so the view is set without
            // runOnUiThread.
            status.text = summary
            Toast.makeText(this@SettingsActivity, summary, Toast.LENGTH_LONG).show()
        }
    }

    private fun pairWithCode(code: String, status: TextView, tokenInput: EditText, pairCodeInput: EditText) {
        status.text = getString(R.string.pairing)
        // Each action builds its own service from the application context rather than the
        // activity.
        val karoo = KarooSystemService(applicationContext)
        scope.launch {
            pairWithCode(this@SettingsActivity, karoo, tokenInput, pairCodeInput, status, code)
        }
    }

    private fun syncGarage(status: TextView) {
        status.text = getString(R.string.syncing_garage)
        val karoo = KarooSystemService(applicationContext)
        scope.launch {
            // The connect callback is empty, so the connection result is not checked before the
            // sync.
            karoo.connect { }
            val seedUrl = "${prefs.ingestUrl.substringBefore("/api/")}/api/karoo/seed"
            status.text = syncGarage(seedUrl, this@SettingsActivity, karoo).summary
            // Disconnect runs after the summary is shown, and any exception from it is discarded.
            runCatching { karoo.disconnect() }
        }
    }

    /**
     * Reads bikes, saved devices and the user profile from the Karoo and shows them in the
     * status area.
     */
    private fun dumpSnapshot(status: TextView) {
        status.text = "Reading Bikes / sensors / profile from the Karoo…"
        val karoo = KarooSystemService(applicationContext)
        scope.launch {
            dumpSnapshot(karoo, status, this@SettingsActivity)
        }
    }

    private fun sendTestPing(status: TextView) {
        status.text = "Sending test ping…"
        val karoo = KarooSystemService(applicationContext)
        scope.launch {
            // The ingest client is built on the same service instance that is passed alongside it.
            sendTestPing(this@SettingsActivity, karoo, status, QuiverIngestClient(karoo))
        }
    }

    override fun onDestroy() {
        // Running jobs stop with the screen, so none updates its views after it is gone.
        scope.cancel()
        // The scope is cancelled before the activity is torn down.
        super.onDestroy()
    }
}
