/*
 * Defers the flag request until it is invoked, then reads the EditText's current text and sends it
 * with the presenter's contentId; a null contentId throws at that point.
 */
package com.cyvotor.android.activity.presenter

import android.widget.EditText

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse

import rx.Observable

internal class FlagActivityInputLambda(
    private val presenter: ActivityDetailPresenter,
    private val input: EditText
) : () -> Observable<ApiResponse<Any>> {
    override fun invoke(): Observable<ApiResponse<Any>> =
        QualeVioApi.endpoints.flagContent(
            presenter.contentId!!,
            input.text.toString()
        )
}
