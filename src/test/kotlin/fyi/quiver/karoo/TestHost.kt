package fyi.quiver.karoo

import android.os.Looper
import io.hammerhead.karooext.KarooSystemService
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quiver.server.QuiverServer

val app get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [done] holds, for ten seconds at most. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

val QuiverServer.ingestUrl get() = "$baseUrl/api/ride/ingest"

/** A device token that the server issued, claimed through the app's own pairing. */
fun QuiverServer.pairedToken(): String = runBlocking {
    val karoo = KarooSystemService(app).apply { connect() }
    Pairing(karoo).claim("$baseUrl/api/karoo/pair/claim", issueCode(), "test").token!!.also { karoo.disconnect() }
}
