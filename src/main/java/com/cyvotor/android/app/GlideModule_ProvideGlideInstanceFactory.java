/*
 * Supplies a Glide RequestManager to the dependency graph. It pulls an Application and
 * RequestOptions from their providers and passes them to GlideModule.provideGlideInstance. get()
 * resolves both providers on every call, so any caching depends on the providers it was given. The
 * static provideGlideInstance method lets callers pass the values directly and skip the providers.
 */
package com.cyvotor.android.app;

import android.app.Application;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GlideModule_ProvideGlideInstanceFactory implements Factory<RequestManager> {
  private final Provider<Application> applicationProvider;

  private final Provider<RequestOptions> requestOptionsProvider;

  public GlideModule_ProvideGlideInstanceFactory(Provider<Application> applicationProvider,
      Provider<RequestOptions> requestOptionsProvider) {
    this.applicationProvider = applicationProvider;
    this.requestOptionsProvider = requestOptionsProvider;
  }

  @Override
  public RequestManager get() {
    return provideGlideInstance(applicationProvider.get(), requestOptionsProvider.get());
  }

  public static GlideModule_ProvideGlideInstanceFactory create(
      Provider<Application> applicationProvider,
      Provider<RequestOptions> requestOptionsProvider) {
    return new GlideModule_ProvideGlideInstanceFactory(applicationProvider, requestOptionsProvider);
  }

  public static RequestManager provideGlideInstance(Application application,
      RequestOptions requestOptions) {
    // checkNotNullFromProvides throws if the module method returns null, so this method and get()
    // never yield null.
    return Preconditions.checkNotNullFromProvides(GlideModule.provideGlideInstance(application, requestOptions));
  }
}
