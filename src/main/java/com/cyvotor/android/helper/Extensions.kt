/*
 * Kotlin extension helpers: null-guarded callbacks, first-occurrence styling on
 * SpannableStringBuilder with Java-callable wrappers, and filtering, ordering and de-duplication
 * of question and content-module lists.
 */
package com.cyvotor.android.helper

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import com.cyvotor.android.api.model.ContentModulesBean
import com.cyvotor.android.api.model.ProfileQuestionsBean

fun Any?.notNull(f: () -> Unit) {
    if (this != null) f()
}

/**
 * Runs f only for a non-null, non-empty string; whitespace-only text still counts as non-empty.
 */
fun String?.notNullOrEmpty(f: () -> Unit) {
    if (this != null && this.isNotEmpty()) f()
}

/**
 * Styles only the first occurrence. A null stringToBold, or one that does not occur in the text,
 * leaves the text unchanged.
 */
fun SpannableStringBuilder?.boldSubString(stringToBold: String?): SpannableStringBuilder {
    stringToBold?.takeIf { this?.contains(it) == true }?.let {
        val stringToHighlight = this?.toString()
        val startPosition = stringToHighlight?.indexOf(stringToBold)!!
        val endPosition = startPosition + stringToBold.length

        this?.setSpan(
            StyleSpan(Typeface.BOLD), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        this?.setSpan(
            ForegroundColorSpan(Color.BLACK),
            startPosition,
            endPosition,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    // A null builder throws here, after the styling block has been skipped.
    return this!!
}

/**
 * JvmName gives each wrapper its own JVM name, since otherwise it would share its extension's name
 * and parameter types.
 */
@JvmName("boldSubStringOf")
fun boldSubString(ssb: SpannableStringBuilder?, stringToBold: String?) = ssb.boldSubString(stringToBold)

@JvmName("unBoldSubStringOf")
fun unBoldSubString(ssb: SpannableStringBuilder?, stringToBold: String?) = ssb.unBoldSubString(stringToBold)

/**
 * Mirrors boldSubString but with a NORMAL style span; it only adds spans and removes none already
 * on the text.
 */
fun SpannableStringBuilder?.unBoldSubString(stringToBold: String?): SpannableStringBuilder {
    stringToBold?.takeIf { this?.contains(it) == true }?.let {
        val stringToHighlight = this?.toString()
        val startPosition = stringToHighlight?.indexOf(stringToBold)!!
        val endPosition = startPosition + stringToBold.length

        this?.setSpan(
            StyleSpan(Typeface.NORMAL), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        this?.setSpan(
            ForegroundColorSpan(Color.BLACK),
            startPosition,
            endPosition,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    return this!!
}

fun List<ProfileQuestionsBean>.filterOutAnsweredQuestions() = this.filter {
    !it.completed
}

fun List<ProfileQuestionsBean>.filterOutNonAnsweredQuestions() = this.filter {
    it.completed
}

/**
 * sortedBy is stable and false sorts first, so unanswered questions come first and each group
 * keeps its order.
 */
fun List<ProfileQuestionsBean>.sortedQuestionsByCompleted() = this.sortedBy {
    it.completed
}

/**
 * Matches on content ids, not module ids: returns true when any content of item shares an id with
 * any content of any module here, so an item with empty contents never matches.
 */
fun List<ContentModulesBean>.doesItemExist(item: ContentModulesBean): Boolean {
    return this.any { source ->
        source.contents.any { sourceProfile ->
            item.contents.any { destinationProfile ->
                sourceProfile.id == destinationProfile.id
            }
        }
    }
}

fun ArrayList<ContentModulesBean>.addAllUnique(items: List<ContentModulesBean>) {
    // Each item is checked against the growing list, so duplicate ids within items are added once,
    // keeping the first.
    items.forEach { item ->
        val exists = this.any {
            it.id == item.id
        }
        if (!exists) {
            this.add(item)
        }
    }
}
