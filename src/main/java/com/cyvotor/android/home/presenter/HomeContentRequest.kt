package com.cyvotor.android.home.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.HomeDataBean
import com.cyvotor.android.home.adapter.ActivitiesAdapter


import rx.Observable

internal class HomeContentRequest(private val loadingMore: Boolean, private val adapter: ActivitiesAdapter, private val presenter: CategoriesAdapterPresenter) : Function0<Observable<ApiResponse<HomeDataBean>>> {
    override fun invoke(): Observable<ApiResponse<HomeDataBean>> {
        // Paging offset: when loading more, skip what the adapter already holds, e.g. 20 items
        // loaded gives offset 20 and a page of NUMBER_CONTENTS.
        val offset = if (loadingMore) {
            adapter.itemCount
        } else {
            0
        }
        return QualeVioApi.endpoints.getHomeContent(offset, presenter.NUMBER_CONTENTS)
    }
}
