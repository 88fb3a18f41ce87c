/*
 * Supplies RequestOptions from GlideModule.provideGlideRequestOptions. That method takes no
 * inputs, so a single shared factory instance serves every caller.
 */
package com.cyvotor.android.app;

import com.bumptech.glide.request.RequestOptions;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GlideModule_ProvideGlideRequestOptionsFactory implements Factory<RequestOptions> {
  @Override
  public RequestOptions get() {
    return provideGlideRequestOptions();
  }

  public static GlideModule_ProvideGlideRequestOptionsFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RequestOptions provideGlideRequestOptions() {
    return Preconditions.checkNotNullFromProvides(GlideModule.provideGlideRequestOptions());
  }

  /**
   * Lazy holder: the singleton is created when create() first touches this class, and class
   * initialization makes sure only one instance exists.
   */
  private static final class InstanceHolder {
    private static final GlideModule_ProvideGlideRequestOptionsFactory INSTANCE = new GlideModule_ProvideGlideRequestOptionsFactory();
  }
}
