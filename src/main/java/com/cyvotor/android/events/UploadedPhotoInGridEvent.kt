/*
 * Holds one Boolean, isUploading, which the constructor sets and which can be reassigned later.
 */
package com.cyvotor.android.events

class UploadedPhotoInGridEvent(var isUploading: Boolean) {

}
