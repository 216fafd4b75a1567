package delegate

import actionmode.Mode
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.PopupWindow
import androidx.core.view.ViewPropertyAnimatorCompat
import app.runtime.TaggedDispatcher

/** The views and callbacks of an activity's action mode. */
class ActivityDelegate(activity: Activity, @JvmField val appCallback: AppCallbacks?) {
    @JvmField val window: Window = activity.window
    @JvmField val subDecor: View = activity.findViewById(android.R.id.content)
    @JvmField var actionMode: Mode? = null
    @JvmField var actionModeView: View? = null
    @JvmField var actionModePopup: PopupWindow? = null
    @JvmField var fadeAnimator: ViewPropertyAnimatorCompat? = null
    /** Whether back presses go to the action mode. */
    @JvmField var handlesBack = false
    /**
     * Shows the popup at the top of the decor view, full width, with no offset.
     */
    @JvmField val showActionModePopup = Runnable {
        actionModePopup?.showAtLocation(window.decorView, Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, 0)
    }

    /**
     * Call after changing actionMode so back handling follows whether a mode exists.
     */
    fun refreshState() {
        handlesBack = actionMode != null
    }
}

interface AppCallbacks {
    fun onSupportActionModeFinished(mode: Mode?)
}

/** Kind 2: at the end of the action-mode view's fade, hides the view and clears the fade. */
class AnimatorListener(private val kind: Int, private val owner: TaggedDispatcher) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // The owner's secondary must be the ActivityDelegate, or this cast throws
        // ClassCastException.
        val delegate = owner.secondary as ActivityDelegate
        delegate.actionModeView?.visibility = View.GONE
        delegate.actionModePopup?.dismiss()
        // Detaches this listener before dropping the animator, so it no longer calls back into the
        // delegate.
        delegate.fadeAnimator?.setListener(null)
        delegate.fadeAnimator = null
    }
}
