/*
 * Loads the announcements list for a screen and drives an AnnouncementsView with the result. On
 * creation the presenter shows progress and requests announcements through the API endpoints. A
 * response without its error flag hands any announcement list to the view and sets the empty-state
 * view. A response with the error flag changes neither. A failed request shows the empty state.
 * Progress is hidden in every case.
 */
package com.cyvotor.android.announcements.presenter

import android.os.Bundle

import com.cyvotor.android.announcements.view.AnnouncementsView
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.MyPreferences

class AnnouncementsPresenter(val mView: AnnouncementsView) : BasePresenter(mView) {

    override fun onCreateChild(savedInstance: Bundle?) {
        loadAnnouncements()
    }

    override fun getActionBarTitle(): String =
        MyPreferences.getAnnouncementsLabel()

    override fun onApiError(error: String) {}
    override fun onReadOnlyAccess() {}

    private fun loadAnnouncements() {
        mView.setShowProgress(true)

        // Progress is shown before the request and is hidden from both callbacks.
        QualeVioApi.run { QualeVioApi.endpoints.getAnnouncements() }
            .subscribe({ response ->
                if (!response.error) {
                    response.data?.let {
                        it.announcements?.let {
                            mView.setContents(it)
                        }
                    }
                    // Empty state is shown when data or its announcement list is null or has zero
                    // items, even if contents were set above.
                    mView.setShowNoAnnouncementsView(response.data?.announcements.isNullOrEmpty())
                }

                mView.setShowProgress(false)
            }, { e: Throwable ->
                e.printStackTrace()
                mView.setShowNoAnnouncementsView(true)
                mView.setShowProgress(false)
            })
    }
}
