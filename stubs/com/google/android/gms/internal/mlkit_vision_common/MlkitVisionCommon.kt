// Stand-in for classes of the ML Kit vision-common library (not served by Maven Central): a
// one-time setup hook, the logger, preconditions, target names and the surface-config builder.
package com.google.android.gms.internal.mlkit_vision_common

import android.util.Log
import android.util.Size
import androidx.camera.core.impl.SurfaceConfig

object J4 {
    @JvmStatic
    fun b() {
    }
}

object Logger {
    @JvmStatic
    fun logVideoCaptureFailed(tag: String) = Log.d(tag, "Downstream VideoCapture failed to provide Surface.")
    @JvmStatic
    fun error(tag: String, message: String, e: Throwable?) = Log.e(tag, message, e)
    @JvmStatic
    fun warn(tag: String, message: String, e: Throwable?) = Log.w(tag, message, e)
}

object Preconditions {
    @JvmStatic
    fun checkArgument(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }
}

object TargetUtils {
    private val names = linkedMapOf(1 to "PREVIEW", 2 to "VIDEO_CAPTURE", 4 to "IMAGE_CAPTURE")

    /** The readable name of a target bit set, such as "PREVIEW|VIDEO_CAPTURE". */
    @JvmStatic
    fun getHumanReadableName(target: Int): String = names.filterKeys { target and it != 0 }.values.joinToString("|").ifEmpty { "UNKNOWN($target)" }
}

object SurfaceConfigs {
    /** The surface config of a stream: its format and the size class its resolution falls in. */
    @JvmStatic
    fun transformSurfaceConfig(imageFormat: Int, size: Size, maxSize: Size?, cameraMode: Int, source: SurfaceConfig.ConfigSource, streamUseCase: Long): SurfaceConfig {
        val area = size.width * size.height
        val sizeClass = when {
            area <= 640 * 480 -> "VGA"
            area <= 1920 * 1080 -> "PREVIEW"
            maxSize == null || area <= maxSize.width * maxSize.height -> "MAXIMUM"
            else -> "NOT_SUPPORT"
        }
        return SurfaceConfig(imageFormat, sizeClass, source)
    }
}
