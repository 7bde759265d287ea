/*
 * Reads every .fit file (any case of the extension) in the FitFiles folder of external storage,
 * oldest modification time first. It decodes each file's session message into a RideUpload and
 * posts it, with the saved bearer token, to the configured ingest URL. run drives the loop,
 * tallies each reply into a Result and reports progress after every file. decode and post are the
 * per-file steps, and a failure in either counts only that file as failed. Prefs supplies the bike
 * id, URL and token, and they are read again for each file.
 */
package fyi.quiver.karoo

import android.os.Environment
import android.util.Log
import com.garmin.fit.Decode
import com.garmin.fit.MesgNum
import com.garmin.fit.SessionMesg
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json

/**
 * Uploads the rides the Karoo recorded as FIT files, oldest first, to Quiver's ingest endpoint.
 * It has no Karoo handle, so it posts over HttpURLConnection with the saved device token.
 */
class FitBackfill(private val prefs: Prefs) {

    data class Result(val total: Int, val uploaded: Int, val duplicates: Int, val failed: Int) {
        fun summary() =
            "Backfill: $uploaded uploaded, $duplicates already on Quiver, $failed failed (of $total ride files)."
    }

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun run(onProgress: (uploaded: Int, total: Int) -> Unit): Result {
        // listFiles gives null when the folder is missing or unreadable, and orEmpty turns that
        // into zero files. run then returns Result(0, 0, 0, 0) without ever calling onProgress.
        val files = File(Environment.getExternalStorageDirectory(), "FitFiles")
            .listFiles { file -> file.isFile && file.name.endsWith(".fit", ignoreCase = true) }
            .orEmpty()
            .sortedBy { it.lastModified() }
        var uploaded = 0
        var duplicates = 0
        var failed = 0
        files.forEachIndexed { index, file ->
            // An undecodable file, an I/O error or a non-2xx reply fails this file alone.
            val reply = runCatching { post(decode(file)) }
                .onFailure { Log.w("QuiverOdo", "backfill of ${file.name} failed", it) }
                .getOrNull()
            // A reply with imported true counts as uploaded even if duplicate is also true. A
            // reply with neither flag set counts as failed, the same as an exception.
            when {
                reply?.imported == true -> uploaded++
                reply?.duplicate == true -> duplicates++
                else -> failed++
            }
            // Called after every file, whether it succeeded or not, so the last call is always
            // (files.size, files.size).
            onProgress(index + 1, files.size)
        }
        return Result(files.size, uploaded, duplicates, failed)
    }

    /** The ride in the file's session message; the start time is its externalId, as for live rides. */
    private fun decode(file: File): RideUpload {
        // Only the last session message read is kept, so a file holding several sessions uploads
        // as that one ride.
        var session: SessionMesg? = null
        file.inputStream().buffered().use { input ->
            Decode().read(input) { mesg -> if (mesg.num == MesgNum.SESSION) session = SessionMesg(mesg) }
        }
        val ride = checkNotNull(session) { "no session message in ${file.name}" }
        // externalId is the start time in epoch milliseconds, so the same file yields the same id
        // on every run; a start of 1_777_600_000_000 ms gives "1777600000000". Moving time rounds
        // the timer seconds, so 5400.4 gives 5400.
        return RideUpload(
            bikeId = prefs.bikeId,
            externalId = ride.startTime.date.time.toString(),
            distanceMeters = ride.totalDistance.toDouble(),
            movingTimeS = ride.totalTimerTime.roundToLong(),
            rideEndedAt = ride.timestamp.date.toInstant().toString(),
            devices = emptyList(),
        )
    }

    private fun post(ride: RideUpload): RideIngestResponse {
        val connection = URL(prefs.ingestUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer ${prefs.deviceToken}")
        connection.outputStream.use { it.write(json.encodeToString(RideUpload.serializer(), ride).toByteArray()) }
        // A non-2xx status throws here, before the body is read, and run's runCatching counts that
        // file as failed. Only 2xx replies are parsed.
        check(connection.responseCode in 200..299) { "status ${connection.responseCode}" }
        val body = connection.inputStream.use { it.readBytes().decodeToString() }
        return json.decodeFromString(RideIngestResponse.serializer(), body)
    }
}
