package fyi.quiver.karoo

import android.app.AppOpsManager
import android.os.Environment
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import com.garmin.fit.DateTime
import com.garmin.fit.FileEncoder
import com.garmin.fit.Fit
import com.garmin.fit.SessionMesg
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import quiver.server.QuiverServer
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FitBackfillTest {
    /**
     * JUnit builds one instance per test, so each test gets its own server, which cleanUp stops.
     */
    private val server = QuiverServer().start()
    /**
     * The same folder FitBackfill lists, created here so that ride can write into it.
     */
    private val rides = File(Environment.getExternalStorageDirectory(), "FitFiles").apply { mkdirs() }
    private lateinit var activity: SettingsActivity
    private val status get() = activity.findViewById<TextView>(R.id.statusText).text.toString()

    /**
     * Writes a FIT file holding one session message whose end timestamp is the start plus the
     * timer seconds. The file's modification time is then set to the start, so FitBackfill's
     * oldest-first order follows startMs.
     */
    private fun ride(name: String, startMs: Long, metres: Float, seconds: Float) = File(rides, name).also { file ->
        FileEncoder(file, Fit.ProtocolVersion.V2_0).apply {
            write(SessionMesg().apply {
                startTime = DateTime(Date(startMs))
                totalDistance = metres
                totalTimerTime = seconds
                timestamp = DateTime(Date(startMs + (seconds * 1000).toLong()))
            })
            close()
        }
        file.setLastModified(startMs)
    }

    /**
     * Adds an external storage dir and sets this app's all-files-access app op to mode. With
     * MODE_ERRORED the screen asks for access instead of reading the folder, as the second test
     * shows.
     */
    private fun allFilesAccess(mode: Int) = ShadowEnvironment.addExternalDir("sdcard").let {
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.applicationInfo.uid, activity.packageName, mode)
    }

    private fun backfill(token: String) {
        activity.findViewById<EditText>(R.id.tokenInput).setText(token)
        activity.findViewById<EditText>(R.id.urlInput).setText(server.ingestUrl)
        activity.findViewById<TextView>(R.id.backfillButton).performClick()
    }

    @Before
    fun openScreen() {
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    @After
    fun cleanUp() {
        server.stop()
        rides.deleteRecursively()
    }

    @Test
    fun uploadsEachRideFileOnceAndCountsUnreadableOnes() {
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        ride("2026-05-01.fit", 1_777_600_000_000, 42_195f, 5400.4f)
        // Not a FIT file, with an upper-case extension and a time between the two rides. It is the
        // second file tried and must count as failed without stopping the third.
        File(rides, "broken.FIT").apply { writeText("not a FIT file"); setLastModified(1_777_650_000_000) }
        ride("2026-05-02.FIT", 1_777_700_000_000, 10_000f, 1800f)
        val token = server.pairedToken()

        backfill(token)
        waitFor("the summary") { status.startsWith("Backfill") }
        // Three files: both real rides uploaded, none duplicate, and the broken one failed.
        assertEquals(FitBackfill.Result(3, 2, 0, 1).summary(), status)
        val first = server.rides.single { it.externalId == "1777600000000" }
        assertEquals(RideUpload(null, "hammerhead", "1777600000000", 42_195.0, 5400, "2026-05-01T03:16:40Z", emptyList()), first)
        val miles = server.odometerMiles(null)

        backfill(token)
        // The first summary still starts with Backfill, so waiting on that would return at once.
        // This waits until the status has left both the backfilling text and the Uploading
        // progress lines.
        waitFor("the second summary") { status != activity.getString(R.string.backfilling) && !status.startsWith("Uploading") }
        // Running the same files again reports both rides as already on Quiver, and the broken
        // file fails again.
        assertEquals(FitBackfill.Result(3, 0, 2, 1).summary(), status)
        // The odometer total is unchanged, so duplicates add no distance.
        assertEquals(miles, server.odometerMiles(null), 0.0)
    }

    @Test
    fun withoutAllFilesAccessOpensItsSettingsAndUploadsNothing() {
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        ride("2026-05-01.fit", 1_777_600_000_000, 42_195f, 5400f)
        backfill(server.pairedToken())
        // No waitFor here: the refusal is on the status line as soon as the click returns.
        assertEquals(activity.getString(R.string.storage_needed), status)
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertEquals(emptyList<RideUpload>(), server.rides)
    }

    @Test
    fun withoutATokenAsksForOne() {
        backfill("")
        assertEquals(activity.getString(R.string.token_missing), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
