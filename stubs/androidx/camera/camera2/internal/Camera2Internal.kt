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
import androidx.camera.core.impl.AttachedSurfaceInfo
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.utils.executor.DelegatingExecutor

/** Surface-combination table: camera id to that camera's supported combinations. */
class Camera2DeviceSurfaceManager(@JvmField val combinationsByCameraId: Map<String, SupportedSurfaceCombination>)

/** This camera implementation's use-case config factory: default configs by capture type. */
class Camera2UseCaseConfigFactory(configs: Map<Int, UseCaseConfig> = emptyMap()) : UseCaseConfigFactory(configs)

/**
 * One camera's supported combinations: the largest size it streams for each image format, and its
 * highest frame rate.
 */
class SupportedSurfaceCombination(private val maxSizes: Map<Int, Size>, private val maxFrameRate: Int) {
    class Selection(@JvmField val useCaseSpecs: Map<UseCaseConfig, StreamSpec>, @JvmField val attachedSurfaceSpecs: Map<AttachedSurfaceInfo, StreamSpec>,
                    @JvmField val maxFrameRate: Int)

    fun maxOutputSize(imageFormat: Int): Size? = maxSizes[imageFormat]

    /**
     * Each new config gets its first candidate size that the camera streams in its format; an
     * attached surface larger than its format's maximum is brought down to it. The frame rate is
     * the camera's, capped by the lowest target frame rate that a new config asks for.
     */
    fun suggestedStreamSpecs(cameraMode: Int, attachedSurfaces: List<Any?>, configToSizes: Map<UseCaseConfig, Any?>, hasSpecialCapture: Boolean,
          hasFeature: Boolean, isFeatureCombo: Boolean): Selection {
        val specs = LinkedHashMap<UseCaseConfig, StreamSpec>()
        var frameRate = maxFrameRate
        for ((config, sizes) in configToSizes) {
            val max = maxOutputSize(config.inputFormat()) ?: throw IllegalArgumentException("No supported surface combination for format " + config.inputFormat())
            val size = (sizes as List<Size>).firstOrNull { fits(it, max) }
                ?: throw IllegalArgumentException("No supported surface combination for " + sizes)
            specs[config] = StreamSpec(size)
            val target = config.retrieveOption(UseCaseConfig.OPTION_TARGET_FRAME_RATE, StreamSpec.FRAME_RATE_RANGE_UNSPECIFIED) as Range<Int>
            if (target != StreamSpec.FRAME_RATE_RANGE_UNSPECIFIED) frameRate = minOf(frameRate, target.upper)
        }
        val attached = LinkedHashMap<AttachedSurfaceInfo, StreamSpec>()
        for (surface in attachedSurfaces) {
            val info = surface as AttachedSurfaceInfo
            val max = maxOutputSize(info.imageFormat)
            if (max != null && !fits(info.size, max)) attached[info] = StreamSpec(max, info.dynamicRange, info.options)
        }
        return Selection(specs, attached, frameRate)
    }

    private fun fits(size: Size, max: Size) = size.width <= max.width && size.height <= max.height
}

/** A CaptureCallback that forwards each call to the wrapped one on the executor. */
class CaptureCallbackExecutorWrapper(private val executor: DelegatingExecutor, private val callback: CameraCaptureSession.CaptureCallback) : CameraCaptureSession.CaptureCallback() {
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
class StateCallbackExecutorWrapper(private val executor: DelegatingExecutor, private val callback: CameraDevice.StateCallback) : CameraDevice.StateCallback() {
    override fun onOpened(camera: CameraDevice) = executor.execute { callback.onOpened(camera) }
    override fun onClosed(camera: CameraDevice) = executor.execute { callback.onClosed(camera) }
    override fun onDisconnected(camera: CameraDevice) = executor.execute { callback.onDisconnected(camera) }
    override fun onError(camera: CameraDevice, error: Int) = executor.execute { callback.onError(camera, error) }
}
