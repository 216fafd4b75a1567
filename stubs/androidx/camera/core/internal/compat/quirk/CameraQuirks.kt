// Stand-in for the camera library's device quirks (not served by any registry): each applies only to
// the devices that load() names, read from android.os.Build.
package androidx.camera.core.internal.compat.quirk

import android.os.Build

class ImageCaptureFailedForSpecificCombinationQuirk {
    companion object {
        @JvmStatic
        fun load() = "google".equals(Build.BRAND, true) &&
            Build.MODEL.lowercase() in setOf("pixel 4a", "pixel 4a (5g)", "pixel 5", "pixel 5a")
    }
}

class PreviewGreenTintQuirk {
    companion object {
        @JvmStatic
        fun load() = "motorola".equals(Build.BRAND, true) && "moto e20".equals(Build.MODEL, true)
    }
}
