/*
 * A titled link; both fields stay null until set.
 */
package com.cyvotor.android.api.model

class FCXStudy {
    var title: String? = null
    var link: String? = null
}
