/*
 * An EditText that reports the Back key to an optional listener in onKeyPreIme, which runs before
 * the input method gets the key.
 */
package com.cyvotor.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

class CustomEditText : EditText {
    var onBackListener: OnBackListener? = null

    interface OnBackListener {
        fun onBackClicked()
    }

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }

    /**
     * Both the down and the up Back events notify, since only keyCode is checked. The default
     * handling still runs afterwards.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            onBackListener?.onBackClicked()
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
