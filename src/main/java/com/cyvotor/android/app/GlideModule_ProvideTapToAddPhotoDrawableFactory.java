/*
 * Supplies a Drawable to the dependency graph by resolving the Application provider and passing
 * the result to GlideModule.provideTapToAddPhotoDrawable. get() resolves the provider again on
 * each call, and the static create method wraps the given provider in a new factory.
 */
package com.cyvotor.android.app;

import android.app.Application;
import android.graphics.drawable.Drawable;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GlideModule_ProvideTapToAddPhotoDrawableFactory implements Factory<Drawable> {
  private final Provider<Application> applicationProvider;

  public GlideModule_ProvideTapToAddPhotoDrawableFactory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public Drawable get() {
    return provideTapToAddPhotoDrawable(applicationProvider.get());
  }

  public static GlideModule_ProvideTapToAddPhotoDrawableFactory create(
      Provider<Application> applicationProvider) {
    return new GlideModule_ProvideTapToAddPhotoDrawableFactory(applicationProvider);
  }

  public static Drawable provideTapToAddPhotoDrawable(Application application) {
    // Throws instead of returning null if the module gives back no drawable.
    return Preconditions.checkNotNullFromProvides(GlideModule.provideTapToAddPhotoDrawable(application));
  }
}
