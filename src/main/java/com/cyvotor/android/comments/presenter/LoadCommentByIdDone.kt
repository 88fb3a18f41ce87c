/*
 * A singleton callback that takes Unit and does nothing with it.
 */
package com.cyvotor.android.comments.presenter

internal object LoadCommentByIdDone : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
    }
}
