/*
 * Gathers device-specific quirk objects, including each one only when its load check passes, and
 * finds a quirk by its class.
 */
package quirks

import androidx.camera.core.internal.compat.quirk.ImageCaptureFailedForSpecificCombinationQuirk
import androidx.camera.core.internal.compat.quirk.PreviewGreenTintQuirk

/** The quirks that apply to this device. */
class DeviceQuirks private constructor(private val all: List<Any>) {
    /**
     * Returns the first instance of the type, or null when none applies. The unchecked cast holds
     * because isInstance matched.
     */
    fun <T> get(type: Class<T>): T? = all.firstOrNull { type.isInstance(it) } as T?

    companion object {
        /** Read from android.os.Build at each use. */
        val quirks get() = DeviceQuirks(listOfNotNull(
            if (ImageCaptureFailedForSpecificCombinationQuirk.load()) ImageCaptureFailedForSpecificCombinationQuirk() else null,
            if (PreviewGreenTintQuirk.load()) PreviewGreenTintQuirk() else null))
    }
}
