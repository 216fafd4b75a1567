// Stand-in for the view-animator compat class of androidx.core.view (the served aar needs resources
// that Debian's aapt cannot build): drives the view's own ViewPropertyAnimator.
package androidx.core.view

import android.animation.Animator
import android.view.View

/**
 * Holds view strongly; androidx holds it weakly.
 */
class ViewPropertyAnimatorCompat private constructor(private val view: View?) {
    /** Animates the view's alpha to [alpha]. */
    fun alpha(alpha: Float) = apply { view?.animate()?.alpha(alpha) }
    /** Cancels the running animation. */
    fun cancel() { view?.animate()?.cancel() }
    fun setListener(listener: Animator.AnimatorListener?) = apply { view?.animate()?.setListener(listener) }

    companion object {
        @JvmStatic
        fun animate(view: View?) = ViewPropertyAnimatorCompat(view)
    }
}
