/*
 * A name paired with an id that is held as text.
 */
package com.cyvotor.android.api.model

class NameId {
    var id: String? = null
    var name: String? = null
}
