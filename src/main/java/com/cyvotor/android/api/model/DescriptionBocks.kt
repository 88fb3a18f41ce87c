/*
 * Wraps a nullable, mutable list of description blocks in a single field.
 */
package com.cyvotor.android.api.model

class DescriptionBocks {
    var hyperItems: ArrayList<DescriptionBlock>? = null
}
