/*
 * A clickable text span that underlines its text and, when tapped, passes its fixed index to the
 * listener given at construction.
 */
package com.cyvotor.android.activity.presenter

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class ClickableUnderlineSpan(private val listener: (Int) -> Unit, private val index: Int) : ClickableSpan() {
    override fun onClick(widget: View) {
        listener.invoke(index)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
    }
}
