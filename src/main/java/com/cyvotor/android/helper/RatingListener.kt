package com.cyvotor.android.helper

/**
 * Told by RatingView when the member has picked a rating.
 */
interface RatingListener {
    fun finishedRating(value: Int)
}
