/*
 * A Dagger module supplying three app-wide singletons: an empty RequestOptions, a Glide
 * RequestManager, and the tap-to-add-photo drawable. The RequestManager is built on the
 * application context with the injected options as its defaults, so changing
 * provideGlideRequestOptions changes every request made through that manager.
 */
package com.cyvotor.android.app

import android.app.Application
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.cyvotor.android.library.R
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/**
 * Glide and the "tap to add photo" image for the collage editor. The checked-in factories call
 * these functions statically.
 */
@Module
object GlideModule {

    @Singleton
    @Provides
    @JvmStatic
    fun provideGlideRequestOptions(): RequestOptions = RequestOptions()

    @Singleton
    @Provides
    @JvmStatic
    fun provideGlideInstance(application: Application, requestOptions: RequestOptions): RequestManager =
        Glide.with(application).setDefaultRequestOptions(requestOptions)

    /**
     * getDrawable returns null for a missing resource, and the !! turns that into a crash when the
     * drawable is injected.
     */
    @Singleton
    @Provides
    @JvmStatic
    fun provideTapToAddPhotoDrawable(application: Application): Drawable =
        ContextCompat.getDrawable(application, R.drawable.ic_tap_to_add_photo)!!
}
