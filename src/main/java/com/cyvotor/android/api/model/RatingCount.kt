/*
 * Carries one nullable rating count.
 */
package com.cyvotor.android.api.model

class RatingCount {
    var ratingCount: Int? = null
}
