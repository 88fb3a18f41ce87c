/*
 * Registers EditorComponent as a subcomponent, which lets AppComponent expose its factory.
 */
package com.cyvotor.android.app

import com.cyvotor.android.collage.editor.EditorComponent
import dagger.Module

@Module(
    subcomponents = [
        EditorComponent::class
    ]
)
interface AppSubcomponents
