/*
 * Supplies an ImageUtil built from three coroutine dispatchers, each taken from its own provider
 * and passed to ImageUtilModule.provideImageUtil in main, default, io order. Each create call
 * makes a new factory. Every get() call resolves all three providers and calls the module method
 * again, and the static provideImageUtil lets callers pass dispatchers directly.
 */
package com.cyvotor.android.app;

import com.gerardbradshaw.collageview.util.ImageUtil;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class ImageUtilModule_ProvideImageUtilFactory implements Factory<ImageUtil> {
  private final Provider<CoroutineDispatcher> mainDispatcherProvider;

  private final Provider<CoroutineDispatcher> defaultDispatcherProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public ImageUtilModule_ProvideImageUtilFactory(
      Provider<CoroutineDispatcher> mainDispatcherProvider,
      Provider<CoroutineDispatcher> defaultDispatcherProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.mainDispatcherProvider = mainDispatcherProvider;
    this.defaultDispatcherProvider = defaultDispatcherProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public ImageUtil get() {
    // Order matters here: all three arguments have the same type, so swapping two providers would
    // still compile but would hand the wrong dispatcher to the module.
    return provideImageUtil(mainDispatcherProvider.get(), defaultDispatcherProvider.get(), ioDispatcherProvider.get());
  }

  public static ImageUtilModule_ProvideImageUtilFactory create(
      Provider<CoroutineDispatcher> mainDispatcherProvider,
      Provider<CoroutineDispatcher> defaultDispatcherProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new ImageUtilModule_ProvideImageUtilFactory(mainDispatcherProvider, defaultDispatcherProvider, ioDispatcherProvider);
  }

  public static ImageUtil provideImageUtil(CoroutineDispatcher mainDispatcher,
      CoroutineDispatcher defaultDispatcher, CoroutineDispatcher ioDispatcher) {
    // A null result from the module raises an exception here.
    return Preconditions.checkNotNullFromProvides(ImageUtilModule.provideImageUtil(mainDispatcher, defaultDispatcher, ioDispatcher));
  }
}
