// Stand-in for the camera library's core.impl.utils package (not served by any registry).
package androidx.camera.core.impl.utils

import android.graphics.Rect
import android.util.Size

object TransformUtils {
    @JvmStatic
    fun rectToSize(rect: Rect) = Size(rect.width(), rect.height())
}
