/*
 * Stand-in for karoo-ext's AIDL IKarooSystem (io.hammerhead.karooext), which no registry here serves:
 * what the Karoo OS offers its consumers. Implemented by the in-process stand-in karoo.os.KarooOs.
 */
package io.hammerhead.karooext.aidl

import android.os.Bundle

interface IKarooSystem {
    /** [bundle] holds the consumer's KarooEventParams as JSON under "value" and its package under "package". */
    fun addEventConsumer(id: String, bundle: Bundle, handler: IHandler)
    fun removeEventConsumer(id: String)
}
