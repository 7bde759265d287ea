package fyi.quiver.karoo

import android.content.Context
import android.util.Log
import java.io.File

/**
 * File-backed queue of ride bodies. Each ride is one JSON file named after
 * its externalId, so enqueueing the same id again overwrites the file.
 */
class PendingQueue(context: Context) {

    private val dir = File(context.applicationContext.filesDir, "pending_rides").apply { mkdirs() }
    private val lock = Any()

    fun enqueue(externalId: String, jsonBody: String) {
        synchronized(lock) {
            try {
                // A failed write is only logged: the ride is not queued and the caller is not
                // told.
                File(dir, safeName(externalId)).writeText(jsonBody)
            } catch (t: Throwable) {
                Log.e(TAG, "enqueue failed for $externalId", t)
            }
        }
    }

    fun remove(externalId: String) {
        synchronized(lock) {
            // Removing an id that was never queued does nothing.
            File(dir, safeName(externalId)).delete()
        }
    }

    /** (externalId, jsonBody) pairs, oldest first. */
    fun all(): List<Pair<String, String>> = synchronized(lock) {
        (dir.listFiles()?.sortedBy { it.lastModified() } ?: emptyList())
            .mapNotNull { f -> runCatching { unsafeName(f.name) to f.readText() }.getOrNull() }
    }

    /**
     * Characters outside A-Z, a-z, 0-9, '.', '_' and '-' become '_', so ids differing only there
     * share one file, and all() returns the sanitized id.
     */
    private fun safeName(externalId: String) =
        externalId.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json"

    private fun unsafeName(fileName: String) = fileName.removeSuffix(".json")

    companion object { private const val TAG = "QuiverOdo" }
}
