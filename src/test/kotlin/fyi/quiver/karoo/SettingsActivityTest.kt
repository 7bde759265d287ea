package fyi.quiver.karoo

import android.content.ClipboardManager
import android.widget.EditText
import android.widget.TextView
import io.hammerhead.karooext.models.BatteryStatus
import io.hammerhead.karooext.models.Bikes
import io.hammerhead.karooext.models.SavedDevices
import io.hammerhead.karooext.models.UserProfile
import karoo.os.KarooOs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import quiver.server.QuiverServer

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val server = QuiverServer().start()
    private lateinit var activity: SettingsActivity

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun type(id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)
    private fun tap(id: Int) = activity.findViewById<TextView>(id).performClick()
    private val status get() = text(R.id.statusText)

    @Before
    fun openScreen() {
        // Set before the activity is built; KarooOs sends its current values to each consumer as
        // soon as it registers.
        KarooOs.bikes = Bikes(listOf(Bikes.Bike("b1", "Road"), Bikes.Bike("b2", "Gravel")))
        KarooOs.savedDevices = SavedDevices(listOf(
            SavedDevices.SavedDevice("Quarq", true, listOf("TYPE_POWER_ID"),
                SavedDevices.Details("PM-1", "SRAM", BatteryStatus.GOOD),
                mapOf("left" to SavedDevices.Component("PM-1L", BatteryStatus.LOW))),
            SavedDevices.SavedDevice("Old strap", false, listOf("TYPE_HEART_RATE_ID"), SavedDevices.Details("HR-9", null)),
        ))
        KarooOs.userProfile = UserProfile(72.5, 250)
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        type(R.id.urlInput, server.ingestUrl)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun saveStoresTheFieldsAndWarnsOfAForeignToken() {
        // The spaces around the token are trimmed when it is saved.
        type(R.id.tokenInput, " qvr_abc ")
        type(R.id.bikeInput, "b2")
        tap(R.id.saveButton)
        assertEquals("qvr_abc", activity.prefs.deviceToken)
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
        // The status echoes the bike field and the URL field.
        assertEquals("Saved. Bike: b2\nURL: ${server.ingestUrl}", status)

        // With a token such as abc, the toast is the warning text instead of the saved one.
        type(R.id.tokenInput, "abc")
        tap(R.id.saveButton)
        assertEquals(activity.getString(R.string.token_warn), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pairClaimsATokenForAnIssuedCode() {
        type(R.id.pairCodeInput, server.issueCode())
        tap(R.id.pairButton)
        // Pairing finishes later; once the token is claimed it appears in prefs and in the token
        // field, and the code field is cleared.
        waitFor("the token") { activity.prefs.hasToken }
        assertTrue(activity.prefs.deviceToken.startsWith("qvr_"))
        assertEquals(activity.prefs.deviceToken, text(R.id.tokenInput))
        assertEquals("", text(R.id.pairCodeInput))
        assertEquals(activity.getString(R.string.pair_ok), status)
    }

    @Test
    fun pairWithABlankOrUnknownCodeStoresNoToken() {
        tap(R.id.pairButton)
        assertEquals(activity.getString(R.string.pair_code_missing), ShadowToast.getTextOfLatestToast())
        // A blank code stops at a toast and leaves the status line empty.
        assertEquals("", status)

        type(R.id.pairCodeInput, "NOPE42")
        tap(R.id.pairButton)
        // Waits for the status to move past the pairing text; the server's refusal message is then
        // shown as the status.
        waitFor("the refusal") { status != activity.getString(R.string.pairing) }
        assertEquals("That code is unknown, already used or expired.", status)
        // No token is stored after a refused code.
        assertEquals("", activity.prefs.deviceToken)
    }

    @Test
    fun testPingPostsAMinimalRide() {
        // Without a token the test button only shows a toast.
        tap(R.id.testButton)
        assertEquals(activity.getString(R.string.token_missing), ShadowToast.getTextOfLatestToast())

        type(R.id.tokenInput, server.pairedToken())
        tap(R.id.testButton)
        waitFor("the reply") { status.startsWith("Test ping") }
        // The status holds the HTTP status and the raw reply body, which begins with ok and
        // imported both true.
        assertTrue(status, status.startsWith("Test ping OK (status 200).\n{\"ok\":true,\"imported\":true"))
        // The one stored ride is the test ping, whose externalId starts with test-.
        assertTrue(server.rides.single().externalId.startsWith("test-"))
    }

    @Test
    fun syncGarageSendsBikesEnabledSensorsAndProfile() {
        type(R.id.tokenInput, server.pairedToken())
        tap(R.id.syncButton)
        waitFor("the summary") { status.startsWith("Garage synced") }
        // Two bikes, one sensor because the disabled strap is not sent, and the profile.
        assertEquals("Garage synced: 2 bike(s) · 1 sensor(s) · profile ✓", status)
        assertEquals(setOf("b1", "b2"), server.bikes.keys)
        val quarq = server.devices.values.single()
        // The Quarq arrives with its power type mapped to power-meter and its battery as GOOD. Its
        // left component carries its own serial and the LOW battery.
        assertEquals(SeedDevice("PM-1", "Quarq", "SRAM", "power-meter", "GOOD", listOf(SeedComponent("left", "PM-1L", "LOW"))), quarq)
        assertEquals(SeedProfile(72.5, 250), server.profile)
    }

    @Test
    fun probeShowsAndCopiesWhatTheKarooHolds() {
        tap(R.id.probeButton)
        waitFor("the report") { status.contains("USER PROFILE") }
        // The report lists each Karoo value by its data-class toString, under headings that give
        // counts.
        assertTrue(status, status.contains("BIKES (2):\n  Bike(id=b1, name=Road)\n  Bike(id=b2, name=Gravel)"))
        assertTrue(status, status.contains("SAVED DEVICES (2):\n  SavedDevice(name=Quarq"))
        assertTrue(status, status.contains("USER PROFILE: UserProfile(weight=72.5, ftp=250)"))
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // The whole report is also put on the clipboard, matching the status text exactly.
        assertEquals(status, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
