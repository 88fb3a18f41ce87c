/*
 * Wraps an observable that is already built in a function object, so every invoke returns that
 * same instance.
 */
package com.cyvotor.android.activity.presenter

import com.cyvotor.android.api.model.ApiResponse
import rx.Observable

internal class ScheduleSessionObservable(private val obs: Observable<ApiResponse<Any>>) : () -> Observable<ApiResponse<Any>> {
    override fun invoke(): Observable<ApiResponse<Any>> {
        return obs
    }
}
