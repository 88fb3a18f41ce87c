/*
 * Handles the reply to a flag request: a response without error marks the activity flagged on the
 * presenter and shows a long thank-you toast, while an error response produces no feedback here.
 */
package com.cyvotor.android.activity.presenter

import android.widget.Toast

import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.library.R

internal class FlagActivityResultLambda(
    private val presenter: ActivityDetailPresenter
) : (ApiResponse<*>) -> Unit {
    override fun invoke(response: ApiResponse<*>) {
        if (!response.error) {
            presenter.setActivityFlagged(true)
            Toast.makeText(
                presenter.mView.baseActivity,
                presenter.mView.baseActivity
                    .getString(R.string.thank_you_for_flagging),
                Toast.LENGTH_LONG
            )
                .show()
        }
    }
}
