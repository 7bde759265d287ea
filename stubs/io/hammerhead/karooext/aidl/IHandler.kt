/*
 * Stand-in for karoo-ext's AIDL IHandler (io.hammerhead.karooext), which no registry here serves:
 * the callback a consumer gives the Karoo OS. Events arrive as JSON under the Bundle key "value".
 */
package io.hammerhead.karooext.aidl

import android.os.Bundle

interface IHandler {
    fun onNext(bundle: Bundle)
    fun onError(msg: String)
    fun onComplete()

    abstract class Stub : IHandler
}
