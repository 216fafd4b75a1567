/*
 * Declares the action-mode callback contract: creation and preparation receive the menu, clicks
 * receive the item, destruction ends the mode.
 */
package actionmode

import android.view.MenuItem
import menu.MenuModel

/** A running action mode. */
class Mode

interface ModeCallback {
    fun onCreateMode(mode: Mode, menu: MenuModel): Boolean
    fun onPrepareMode(mode: Mode, menu: MenuModel): Boolean
    fun onItemClicked(mode: Mode, menuItem: MenuItem): Boolean
    fun onDestroyMode(mode: Mode)
}
