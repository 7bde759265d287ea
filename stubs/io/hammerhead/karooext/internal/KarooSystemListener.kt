/*
 * Stand-in for karoo-ext's KarooSystemListener (io.hammerhead.karooext), which no registry here
 * serves: one consumer, registered with the Karoo OS on connect and removed by its id.
 */
package io.hammerhead.karooext.internal

import io.hammerhead.karooext.aidl.IKarooSystem
import kotlinx.serialization.json.Json

abstract class KarooSystemListener(val id: String) {
    abstract fun register(controller: IKarooSystem?)
    abstract fun unregister(controller: IKarooSystem?)
}

/** The JSON that events and params travel in. */
val defaultJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
