package fyi.quiver.karoo

import io.hammerhead.karooext.KarooSystemService

// Runs GarageSync.sync with the saved device token; any failure becomes an
// error result.

         internal suspend fun syncGarage(
             seedUrl: String, activity: SettingsActivity, karooSystem: KarooSystemService,
         ): GarageSync.Result =
            try {
                 GarageSync(karooSystem).sync(seedUrl, activity.prefs.deviceToken)
            } catch (t: Throwable) {
                 // Any throw yields a failed result with count 0, so callers never see an
                 // exception.
                 GarageSync.Result(false, 0, "Sync error: ${t.message}")
             }
