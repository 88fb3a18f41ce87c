package com.cyvotor.android.api.model

/**
 *
 * @see Content.getContentVotingType
 *
 * @see ContentCategory.getContentVotingType
 */
enum class ContentVotingType {
    /**
     * Content stores this enum, while ContentCategory keeps the same setting as a String.
     */
    DISABLED, LIKE, RATING
}
