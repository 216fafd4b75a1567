// Stand-in for classes of the ML Kit barcode library (not served by Maven Central).
package com.google.android.gms.internal.mlkit_vision_barcode

import callbacks.ResultCallback

class P7

/** A Runnable that hands [value] to the callback. */
class ResultDelivery(private val kind: Int, private val callback: Any?, private val value: Any?) : Runnable {
    override fun run() = (callback as ResultCallback).onResult(value)
}
