package com.cyvotor.android.home.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.HomeDataBean
import com.cyvotor.android.home.adapter.ActivitiesAdapter


import rx.Observable

internal class HomeContentRequest(private val loadingMore: Boolean, private val adapter: ActivitiesAdapter, private val presenter: CategoriesAdapterPresenter) : Function0<Observable<ApiResponse<HomeDataBean>>> {
    override fun invoke(): Observable<ApiResponse<HomeDataBean>> {
        // Paging offset: when loading more, skip the activities the adapter already holds (not its
        // carousel row), e.g. 20 loaded gives offset 20 and a page of NUMBER_CONTENTS.
        val offset = if (loadingMore) {
            adapter.mContent.size
        } else {
            0
        }
        return QualeVioApi.endpoints.getHomeContent(offset, presenter.NUMBER_CONTENTS)
    }
}
