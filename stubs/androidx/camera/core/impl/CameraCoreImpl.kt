// Stand-in for the camera library's core.impl package (not served by any registry): configs and
// their option keys, camera info and config, surface configs and attached-surface info.
package androidx.camera.core.impl

import android.graphics.Rect
import android.util.Range
import android.util.Size

/** A use-case config: options by key. */
open class E0_2(@JvmField val options: Map<Any?, Any?> = emptyMap()) {
    fun i(key: Any?, default: Any?): Any? = if (options.containsKey(key)) options[key] else default
    /** Image format. */
    fun t(): Int = i(INPUT_FORMAT, 0x22) as Int
    /** Stream use case. */
    fun j(): Long = i(STREAM_USE_CASE, 0L) as Long
    /** Capture type. */
    fun v(): Int = i(CAPTURE_TYPE, 0) as Int

    companion object {
        @JvmField val I = "camerax.core.useCase.sessionType"
        @JvmField val J = "camerax.core.useCase.targetFrameRate"
        @JvmField val K = "camerax.core.useCase.isStrictFrameRateRequired"
        @JvmField val INPUT_FORMAT = "camerax.core.imageInput.inputFormat"
        @JvmField val STREAM_USE_CASE = "camerax.core.useCase.streamUseCase"
        @JvmField val CAPTURE_TYPE = "camerax.core.useCase.captureType"
    }
}

/** A use-case config factory: the default config for each capture type. */
open class G0(private val configs: Map<Int, E0_2>) {
    fun config(captureType: Int): E0_2? = configs[captureType]

    companion object {
        @JvmField val a = G0(emptyMap())
    }
}

class SurfaceConfig(@JvmField val imageFormat: Int, @JvmField val sizeClass: String, @JvmField val source: ConfigSource) {
    enum class ConfigSource { CAPTURE_SESSION_TABLES }
}

/** A camera config: options by key. */
class t_2(private val options: Map<Any?, Any?> = emptyMap()) {
    fun i(key: Any?, default: Any?): Any? = if (options.containsKey(key)) options[key] else default
}

/** Camera info: its id, sensor rect and the output sizes it streams per format. */
open class x_2(private val cameraId: String, private val sensorRect: Rect?, private val sizes: Map<Int, List<Size>>) {
    fun d(): String = cameraId
    fun m(): Rect? = sensorRect
    fun supportedSizes(imageFormat: Int): List<Size> = sizes[imageFormat] ?: emptyList()
}

/** A stream spec: resolution [a], dynamic range [c], implementation options [f]. */
data class StreamSpec(@JvmField val a: Size, @JvmField val c: Any? = null, @JvmField val f: Any? = null)

/** Attached surface info. */
data class e_2(val surfaceConfig: SurfaceConfig, val imageFormat: Int, val size: Size, val dynamicRange: Any?,
               val captureTypes: List<Int>, val options: Any?, val sessionType: Int, val frameRate: Range<*>,
               val strictFrameRate: Boolean)

object k_2 {
    /** The unspecified frame-rate range. */
    @JvmField val h = Range(0, 0)
}

object r_2 {
    /** Camera config key of the use-case config factory. */
    @JvmField val g = "camerax.core.camera.useCaseConfigFactory"
}
