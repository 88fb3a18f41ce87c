/*
 * Copies the Uri passed to the constructor into the reassignable imageUri property.
 */
package com.cyvotor.android.events

import android.net.Uri

class ProfileImageUpdated(uri: Uri) {

    var imageUri: Uri = uri
}
