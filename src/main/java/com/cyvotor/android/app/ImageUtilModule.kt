/*
 * A Dagger module that builds one singleton ImageUtil from three coroutine dispatchers. The
 * dispatchers are looked up by the qualifier names thread_main, thread_default and thread_io, so
 * these names must match the ones the component binds.
 */
package com.cyvotor.android.app

import com.gerardbradshaw.collageview.util.ImageUtil
import dagger.Module
import dagger.Provides
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher

/**
 * The collage image helper, on the dispatchers that AppComponent's builder is given.
 */
@Module
object ImageUtilModule {

    @Singleton
    @Provides
    @JvmStatic
    fun provideImageUtil(
        @Named("thread_main") mainDispatcher: CoroutineDispatcher,
        @Named("thread_default") defaultDispatcher: CoroutineDispatcher,
        @Named("thread_io") ioDispatcher: CoroutineDispatcher
    ): ImageUtil = ImageUtil(mainDispatcher, defaultDispatcher, ioDispatcher)
}
