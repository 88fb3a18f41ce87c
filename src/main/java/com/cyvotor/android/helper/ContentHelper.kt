/*
 * Builds activity subtitles by formatting a string resource with the content's formatted post date
 * and, in the first variant, the author's username.
 */
package com.cyvotor.android.helper

import com.cyvotor.android.FCApp
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.library.R

fun constructActivitySubTitle(content: Content): String {
    // The !! throws NullPointerException when no application is available; a null author is
    // formatted as "null".
    return FCApp.getApplication()?.resources?.getString(R.string.activity_started_by)!!
        .let {
            java.lang.String.format(
                it,
                DateHelper.getFormattedDate(content.postDate),
                content.author?.username
            )
        }
}

fun constructActivitySubTitleWithNoAuthor(content: Content): String {
    return FCApp.getApplication()?.resources?.getString(R.string.activity_started_by_no_author)!!
        .let {
            java.lang.String.format(
                it,
                DateHelper.getFormattedDate(content.postDate)
            )
        }
}
