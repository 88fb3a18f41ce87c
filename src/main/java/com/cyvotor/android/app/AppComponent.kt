/*
 * Declares the root Dagger component, a singleton built from the Glide, image utility and
 * subcomponent modules. Its builder binds the Application and three coroutine dispatchers, and the
 * component hands out the editor subcomponent's factory.
 */
package com.cyvotor.android.app

import android.app.Application
import com.cyvotor.android.collage.editor.EditorComponent
import dagger.BindsInstance
import dagger.Component
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher

@Singleton
@Component(
    modules = [GlideModule::class, AppSubcomponents::class, ImageUtilModule::class]
)
interface AppComponent {

    @Component.Builder
    interface Builder {
        @BindsInstance
        fun setApplication(application: Application): Builder

        @BindsInstance
        @Named("thread_default")
        fun setDefaultDispatcher(dispatcher: CoroutineDispatcher): Builder

        @BindsInstance
        @Named("thread_io")
        fun setIoDispatcher(dispatcher: CoroutineDispatcher): Builder

        @BindsInstance
        @Named("thread_main")
        fun setMainDispatcher(dispatcher: CoroutineDispatcher): Builder

        fun build(): AppComponent
    }

    fun editorComponent(): EditorComponent.Factory
}
