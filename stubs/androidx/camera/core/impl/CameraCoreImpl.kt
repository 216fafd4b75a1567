// Stand-in for the camera library's core.impl package (not served by any registry): configs and
// their option keys, camera info and config, surface configs and attached-surface info.
package androidx.camera.core.impl

import android.graphics.Rect
import android.util.Range
import android.util.Size

/** A use-case config: options by key. */
open class UseCaseConfig(@JvmField val options: Map<Any?, Any?> = emptyMap()) {
    fun retrieveOption(key: Any?, default: Any?): Any? = if (options.containsKey(key)) options[key] else default
    /** Image format. */
    fun inputFormat(): Int = retrieveOption(INPUT_FORMAT, 0x22) as Int
    /** Stream use case. */
    fun streamUseCase(): Long = retrieveOption(STREAM_USE_CASE, 0L) as Long
    /** Capture type. */
    fun captureType(): Int = retrieveOption(CAPTURE_TYPE, 0) as Int

    companion object {
        @JvmField val OPTION_SESSION_TYPE = "camerax.core.useCase.sessionType"
        @JvmField val OPTION_TARGET_FRAME_RATE = "camerax.core.useCase.targetFrameRate"
        @JvmField val OPTION_IS_STRICT_FRAME_RATE_REQUIRED = "camerax.core.useCase.isStrictFrameRateRequired"
        @JvmField val INPUT_FORMAT = "camerax.core.imageInput.inputFormat"
        @JvmField val STREAM_USE_CASE = "camerax.core.useCase.streamUseCase"
        @JvmField val CAPTURE_TYPE = "camerax.core.useCase.captureType"
    }
}

/** A use-case config factory: the default config for each capture type. */
open class UseCaseConfigFactory(private val configs: Map<Int, UseCaseConfig>) {
    fun config(captureType: Int): UseCaseConfig? = configs[captureType]

    companion object {
        @JvmField val EMPTY_INSTANCE = UseCaseConfigFactory(emptyMap())
    }
}

class SurfaceConfig(@JvmField val imageFormat: Int, @JvmField val sizeClass: String, @JvmField val source: ConfigSource) {
    enum class ConfigSource { CAPTURE_SESSION_TABLES }
}

/** A camera config: options by key. */
class CameraConfig(private val options: Map<Any?, Any?> = emptyMap()) {
    fun retrieveOption(key: Any?, default: Any?): Any? = if (options.containsKey(key)) options[key] else default

    companion object {
        /** Key of the use-case config factory. */
        @JvmField val OPTION_USECASE_CONFIG_FACTORY = "camerax.core.camera.useCaseConfigFactory"
    }
}

/** Camera info: its id, sensor rect and the output sizes it streams per format. */
open class CameraInfoInternal(private val id: String, private val sensor: Rect?, private val sizes: Map<Int, List<Size>>) {
    fun cameraId(): String = id
    fun sensorRect(): Rect? = sensor
    fun supportedSizes(imageFormat: Int): List<Size> = sizes[imageFormat] ?: emptyList()
}

/** A stream spec: resolution, dynamic range and implementation options. */
data class StreamSpec(@JvmField val resolution: Size, @JvmField val dynamicRange: Any? = null, @JvmField val implementationOptions: Any? = null) {
    companion object {
        /** The unspecified frame-rate range. */
        @JvmField val FRAME_RATE_RANGE_UNSPECIFIED = Range(0, 0)
    }
}

/** Attached surface info. */
data class AttachedSurfaceInfo(val surfaceConfig: SurfaceConfig, val imageFormat: Int, val size: Size, val dynamicRange: Any?,
                               val captureTypes: List<Int>, val options: Any?, val sessionType: Int, val frameRate: Range<*>,
                               val strictFrameRate: Boolean)
