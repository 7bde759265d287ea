package fyi.quiver.karoo

import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.SavedDevices
import karoo.os.KarooOs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import quiver.server.QuiverServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OdometerExtensionTest {
    private val server = QuiverServer().start()
    private val prefs = Prefs(app)
    private val queue = PendingQueue(app)

    /**
     * Counts every QuiverOdo log line containing text, so a wait for == 2 means two such lines so
     * far.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("QuiverOdo").count { text in it.msg }

    /** Runs [steps] with the service created as the Karoo OS does, then stops it. */
    private fun withExtension(steps: () -> Unit) {
        val service = Robolectric.buildService(OdometerExtension::class.java).create()
        try { steps() } finally { service.destroy() }
    }

    private fun device(name: String, enabled: Boolean, vararg types: String) =
        SavedDevices.SavedDevice(name, enabled, types.toList(), SavedDevices.Details("$name-1", "Acme"))

    @Before
    fun idleKaroo() {
        // KarooOs is one process-wide object, so each test resets it to Idle. The ingest URL is
        // pointed at this test's server.
        KarooOs.rideState = RideState.Idle
        prefs.ingestUrl = server.ingestUrl
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun aFinishedRideReachesTheServer() {
        prefs.deviceToken = server.pairedToken()
        KarooOs.savedDevices = SavedDevices(listOf(device("Quarq", true, "TYPE_POWER_ID"), device("Strap", false, "TYPE_HEART_RATE_ID")))
        withExtension {
            KarooOs.rideState = RideState.Recording
            waitFor("the start") { logged("ride started") == 1 }
            KarooOs.stream("TYPE_DISTANCE_ID", 12_345.6)
            KarooOs.stream("TYPE_RIDE_TIME_ID", 3_725_400.0)
            // Gives the event thread time to deliver both stream values before the ride state
            // changes; nothing else waits for them.
            Thread.sleep(300)
            // Pausing and resuming must not end the ride. Only the final Idle leads to an upload,
            // and there is exactly one accepted log line and one stored ride.
            KarooOs.rideState = RideState.Paused
            KarooOs.rideState = RideState.Recording
            KarooOs.rideState = RideState.Idle
            waitFor("the upload") { logged("accepted") == 1 }
        }
        val ride = server.rides.single()
        // The externalId is the text after "=" in the ride started log line.
        val started = ShadowLog.getLogsForTag("QuiverOdo").first { "ride started" in it.msg }.msg.substringAfter("=")
        assertEquals(started, ride.externalId)
        assertEquals(12_345.6, ride.distanceMeters, 0.0)
        // Ride time streams in milliseconds: 3_725_400 ms becomes 3725 s.
        assertEquals(3725L, ride.movingTimeS)
        // The disabled strap is left out. The Quarq's power type maps to power-meter, with its
        // serial Quarq-1 as the id.
        assertEquals(listOf(RideDevice("Quarq-1", "Quarq", "power-meter")), ride.devices)
        assertEquals(emptyList<Pair<String, String>>(), queue.all())
    }

    @Test
    fun theQueueKeepsWhatMayStillGoThroughAndDropsWhatTheServerRefuses() {
        // A valid ride JSON queued under id 1; the second entry, {}, is one the server refuses.
        val ride = """{"bikeId":null,"externalId":"1","distanceMeters":5.0,"movingTimeS":1,"rideEndedAt":"now","devices":[]}"""
        queue.enqueue("1", ride)
        queue.enqueue("unreadable", "{}")

        prefs.deviceToken = ""
        // With an empty token the extension only logs, and both entries stay queued.
        withExtension { waitFor("no token") { logged("no device token set") == 1 } }
        assertEquals(2, queue.all().size)

        prefs.deviceToken = "qvr_unknown"
        // With an unknown token each of the two entries is sent and refused with 401, giving two
        // log lines, and both stay queued.
        withExtension { waitFor("a 401") { logged("not sent (status=401") == 2 } }
        assertEquals(2, queue.all().size)

        prefs.deviceToken = server.pairedToken()
        // With a paired token the queue empties: ride 1 is accepted, and the {} entry gets a 400
        // and is dropped rather than kept.
        withExtension { waitFor("the replay") { queue.all().isEmpty() } }
        assertEquals(1, logged("ride unreadable rejected 400, dropping"))
        assertEquals(listOf("1"), server.rides.map { it.externalId })
    }

    @Test
    fun kindsFollowTheirOrder() {
        // When several types match, the earlier rule wins whatever the list order: power over
        // cadence, shifting over heart rate, radar over speed, heart rate over cadence, cadence
        // over speed. An empty list gives other.
        assertEquals("power-meter", kindFor(listOf("TYPE_CADENCE_ID", "TYPE_POWER_ID")))
        assertEquals("shifting", kindFor(listOf("TYPE_HEART_RATE_ID", "TYPE_SHIFTING_REAR_GEAR_ID")))
        assertEquals("radar", kindFor(listOf("TYPE_SPEED_ID", "TYPE_RADAR_ID")))
        assertEquals("heart-rate", kindFor(listOf("TYPE_CADENCE_ID", "TYPE_HEART_RATE_ID")))
        assertEquals("cadence", kindFor(listOf("TYPE_SPD_SPEED_ID", "TYPE_CAD_CADENCE_ID")))
        assertEquals("speed", kindFor(listOf("TYPE_SPEED_ID")))
        assertEquals("other", kindFor(emptyList()))
    }

    @Test
    fun queueOverwritesTheSameIdAndListsOldestFirst() {
        queue.enqueue("b/2", "first")
        queue.enqueue("a", "older")
        queue.enqueue("b/2", "second")
        // Backdating a's file makes it the oldest, although it was written after the first b/2.
        // Re-enqueuing b/2 keeps one entry holding the newer body.
        File(app.filesDir, "pending_rides/a.json").setLastModified(1_000)
        // The id b/2 comes back as b_2.
        assertEquals(listOf("a" to "older", "b_2" to "second"), queue.all())
        queue.remove("a")
        assertEquals(listOf("b_2"), queue.all().map { it.first })
    }

    @Test
    fun prefsFallBackAndTrim() {
        // A blank URL falls back to DEFAULT_URL, a blank bike id reads as null, and the token is
        // trimmed of surrounding spaces and the newline.
        prefs.ingestUrl = " "
        prefs.bikeId = " "
        prefs.deviceToken = " qvr_x \n"
        assertEquals(Prefs.DEFAULT_URL, prefs.ingestUrl)
        assertNull(prefs.bikeId)
        assertEquals("qvr_x", prefs.deviceToken)
        assertTrue(prefs.hasToken)
    }
}
