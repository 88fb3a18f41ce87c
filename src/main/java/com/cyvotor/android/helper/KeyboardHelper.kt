package com.cyvotor.android.helper

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Helper to connect static methods concerning the keyboard
 *
 */
class KeyboardHelper {
    companion object {

        val TAG = "KeyboardHelper"

        /**
         * hide keyboard if it is showing
         */
        fun hideSoftKeyboard(activity: Activity?) {
            // The window token comes from the focused view, so nothing happens when no view has
            // focus.
            if (activity != null && activity.currentFocus != null) {
                val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
            }
        }

        /**
         * hide keyboard if it is showing
         */
        fun hideSoftKeyboard(context: Context, view: View?) {
            if (view != null) {
                val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }

        /**
         * show keyboard if it is no already showing
         * @param forceShow: Forces showing the keyboard
         */
        fun showKeyboard(activity: Activity, view: View?, forceShow: Boolean) {
            if (view == null) {
                return
            }

            // Callers may pass the tapped checkbox or radio button (and focus the text field
            // themselves) or a field of a dialog that is not shown yet, so the keyboard is shown
            // for the text field that has or takes focus; only without one is it toggled.
            val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            if (!isKeyboardShowing || forceShow) {
                Logger.i(TAG, "showing keyboard")
                val target = if (view.onCheckIsTextEditor() && view.isAttachedToWindow) view else activity.currentFocus
                // showSoftInput keeps an open keyboard open; a toggle would hide it.
                val shown = target != null && target.onCheckIsTextEditor()
                        && (target.isFocused || target.requestFocus())
                        && inputMethodManager.showSoftInput(target, InputMethodManager.SHOW_FORCED)
                if (!shown) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                }
            }
        }

        /**
         * show keyboard if it is no already showing
         */
        fun showKeyboard(activity: Activity, view: View?) {
            showKeyboard(activity, view, false)
        }

        /**
         * Shared across the app and never updated in this class; callers must keep it in sync.
         */
        var isKeyboardShowing = false

    }
}
