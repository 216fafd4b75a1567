// Stand-in for the camera library's camera2.internal.compat package (not served by any registry):
// the access exception, the handler holder and the availability-callback forwarder.
package androidx.camera.camera2.internal.compat

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Handler
import java.util.concurrent.Executor

/** A CameraAccessException carried as a checked exception of the compat layer. */
class CameraAccessExceptionCompat(@JvmField val reason: Int, cause: Throwable?) : Exception(cause?.message, cause) {
    companion object {
        @JvmStatic
        fun toCameraAccessExceptionCompat(e: CameraAccessException) = CameraAccessExceptionCompat(e.reason, e)
    }
}

/** Holds the Handler that camera callbacks run on. */
class HandlerHolder(@JvmField val handler: Handler?)

/** Forwards availability events to the wrapped callback on the executor until [disabled] is set under [lock]. */
class AvailabilityCallbackExecutorWrapper(private val executor: Executor, private val callback: CameraManager.AvailabilityCallback?) : CameraManager.AvailabilityCallback() {
    @JvmField
    val lock = Any()
    @JvmField
    var disabled = false

    private fun forward(event: (CameraManager.AvailabilityCallback) -> Unit) {
        synchronized(lock) {
            if (!disabled && callback != null) executor.execute { event(callback) }
        }
    }

    override fun onCameraAvailable(cameraId: String) = forward { it.onCameraAvailable(cameraId) }
    override fun onCameraUnavailable(cameraId: String) = forward { it.onCameraUnavailable(cameraId) }
    override fun onCameraAccessPrioritiesChanged() = forward { it.onCameraAccessPrioritiesChanged() }
}
