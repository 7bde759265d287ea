package fyi.quiver.karoo

import android.widget.TextView
import io.hammerhead.karooext.KarooSystemService
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Posts one minimal ride with no samples through the client and reports the
// response status in the status view.

         internal suspend fun sendTestPing(
             activity: SettingsActivity,
             karooSystem: KarooSystemService,
             status: TextView,
             client: QuiverIngestClient,
         ) {
             karooSystem.connect { }
             val bikeId = activity.prefs.bikeId
             // The millisecond timestamp in the external id varies per ping. Zero distance, zero
             // moving time and no devices keep the ride minimal.
             val upload = RideUpload(
                 bikeId = bikeId,
                 externalId = "test-${System.currentTimeMillis()}",
                 distanceMeters = 0.0,
                 movingTimeS = 0L,
                 rideEndedAt = Instant.now().toString(),
                 devices = emptyList(),
             )
             val body = activity.json.encodeToString(RideUpload.serializer(), upload)
             val result = withContext(Dispatchers.IO) {
                 try {
                     client.post(activity.prefs.ingestUrl, activity.prefs.deviceToken, body)
                 } catch (t: Throwable) {
                     // Status 0 marks a request that threw before any response, and the exception
                     // message becomes the error.
                     QuiverIngestClient.Result(0, null, t.message)
                 }
             }
             status.text = if (result.success) {
                 "Test ping OK (status ${result.statusCode}).\n${result.body}"
             } else {
                 "Test ping failed (status ${result.statusCode}${result.error?.let { ", $it" } ?: ""}).\n" +
                     "Requests are queued and retried if the Karoo is offline."
             }
             // Disconnect errors are swallowed, so they never replace the reported status.
             runCatching { karooSystem.disconnect() }
         }
