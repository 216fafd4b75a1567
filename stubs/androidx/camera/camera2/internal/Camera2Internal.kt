// Stand-in for the camera library's camera2.internal package (not served by any registry):
// the supported-combination table, one camera's combinations and the executor-forwarding callbacks.
package androidx.camera.camera2.internal

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.util.Range
import android.util.Size
import android.view.Surface
import androidx.camera.core.impl.E0_2
import androidx.camera.core.impl.G0
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.e_2
import androidx.camera.core.impl.k_2
import androidx.camera.core.impl.utils.executor.j

/** Surface-combination table: camera id to that camera's supported combinations. */
class O_2(@JvmField val b: Map<String, y0_2>)

/** This camera implementation's use-case config factory: default configs by capture type. */
class T_2(configs: Map<Int, E0_2> = emptyMap()) : G0(configs)

/**
 * One camera's supported combinations: the largest size it streams for each image format, and its
 * highest frame rate.
 */
class y0_2(private val maxSizes: Map<Int, Size>, private val maxFrameRate: Int) {
    class Selection(@JvmField val a: Map<E0_2, StreamSpec>, @JvmField val b: Map<e_2, StreamSpec>, @JvmField val c: Int)

    fun l(imageFormat: Int): Size? = maxSizes[imageFormat]

    /**
     * Each new config gets its first candidate size that the camera streams in its format; an
     * attached surface larger than its format's maximum is brought down to it. The frame rate is
     * the camera's, capped by the lowest target frame rate that a new config asks for.
     */
    fun j(cameraMode: Int, attachedSurfaces: List<Any?>, configToSizes: Map<E0_2, Any?>, hasSpecialCapture: Boolean,
          hasFeature: Boolean, isFeatureCombo: Boolean): Selection {
        val specs = LinkedHashMap<E0_2, StreamSpec>()
        var frameRate = maxFrameRate
        for ((config, sizes) in configToSizes) {
            val max = l(config.t()) ?: throw IllegalArgumentException("No supported surface combination for format " + config.t())
            val size = (sizes as List<Size>).firstOrNull { fits(it, max) }
                ?: throw IllegalArgumentException("No supported surface combination for " + sizes)
            specs[config] = StreamSpec(size)
            val target = config.i(E0_2.J, k_2.h) as Range<Int>
            if (target != k_2.h) frameRate = minOf(frameRate, target.upper)
        }
        val attached = LinkedHashMap<e_2, StreamSpec>()
        for (surface in attachedSurfaces) {
            val info = surface as e_2
            val max = l(info.imageFormat)
            if (max != null && !fits(info.size, max)) attached[info] = StreamSpec(max, info.dynamicRange, info.options)
        }
        return Selection(specs, attached, frameRate)
    }

    private fun fits(size: Size, max: Size) = size.width <= max.width && size.height <= max.height
}

/** A CaptureCallback that forwards each call to the wrapped one on the executor. */
class o_2(private val executor: j, private val callback: CameraCaptureSession.CaptureCallback) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long) =
        executor.execute { callback.onCaptureStarted(session, request, timestamp, frameNumber) }
    override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult) =
        executor.execute { callback.onCaptureProgressed(session, request, partialResult) }
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) =
        executor.execute { callback.onCaptureCompleted(session, request, result) }
    override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) =
        executor.execute { callback.onCaptureFailed(session, request, failure) }
    override fun onCaptureSequenceCompleted(session: CameraCaptureSession, sequenceId: Int, frameNumber: Long) =
        executor.execute { callback.onCaptureSequenceCompleted(session, sequenceId, frameNumber) }
    override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) =
        executor.execute { callback.onCaptureSequenceAborted(session, sequenceId) }
    override fun onCaptureBufferLost(session: CameraCaptureSession, request: CaptureRequest, target: Surface, frameNumber: Long) =
        executor.execute { callback.onCaptureBufferLost(session, request, target, frameNumber) }
}

/** A CameraDevice.StateCallback that forwards each call to the wrapped one on the executor. */
class z_2(private val executor: j, private val callback: CameraDevice.StateCallback) : CameraDevice.StateCallback() {
    override fun onOpened(camera: CameraDevice) = executor.execute { callback.onOpened(camera) }
    override fun onClosed(camera: CameraDevice) = executor.execute { callback.onClosed(camera) }
    override fun onDisconnected(camera: CameraDevice) = executor.execute { callback.onDisconnected(camera) }
    override fun onError(camera: CameraDevice, error: Int) = executor.execute { callback.onError(camera, error) }
}
