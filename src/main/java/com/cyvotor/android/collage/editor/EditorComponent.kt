/*
 * Dagger subcomponent, created through its factory, that supplies dependencies to EditorFragment
 * by field injection.
 */
package com.cyvotor.android.collage.editor

import com.cyvotor.android.collage.EditorFragment
import dagger.Subcomponent

@Subcomponent
interface EditorComponent {

    @Subcomponent.Factory
    interface Factory {
        fun create(): EditorComponent
    }

    fun inject(fragment: EditorFragment)
}
