/*
 * Subclasses the AndroidX FileProvider without adding or overriding any behaviour.
 */
package com.cyvotor.android.helper;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
