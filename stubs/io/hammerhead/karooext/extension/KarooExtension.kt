/*
 * Stand-in for karoo-ext's KarooExtension (io.hammerhead.karooext), which no registry here serves:
 * the service that the Karoo OS binds for an extension. Nothing here calls into a bound extension.
 */
package io.hammerhead.karooext.extension

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class KarooExtension(val extension: String, val version: String) : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
