package com.cyvotor.android.api

import com.cyvotor.android.home.presenter.PostLoginAccountRequest
import com.cyvotor.android.home.presenter.PostLoginAlertsRequest
import com.cyvotor.android.home.presenter.PostLoginAlertsSource
import com.cyvotor.android.home.presenter.PostLoginSettingsRequest
import com.cyvotor.android.home.presenter.SupportSubjectsRequest

/**
 * The requests HomePresenter hands to QualeVioApi.run after login.
 */
internal object RequestFactory {
    fun getAccountSettingsRequest() = PostLoginAccountRequest

    fun getNoticesRequest() = PostLoginAlertsSource

    fun getAlertRequest() = PostLoginAlertsRequest

    fun getPostLoginRequest() = PostLoginSettingsRequest

    // The support subjects are fetched first; HomePresenter.sendSupportHandler then sends the reason under the first one.
    fun getSendSupportMessageRequest(reason: String, subject: String?) = SupportSubjectsRequest
}
