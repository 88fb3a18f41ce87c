/*
 * Carries whether the on-screen keyboard is now showing or hidden.
 */
package com.cyvotor.android.events

class KeyboardShowEvent(val isKeyboardShowing: Boolean)
