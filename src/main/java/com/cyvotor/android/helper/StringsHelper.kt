/*
 * Formats text for display. One function rewrites underscore- or space-separated words in title
 * case. The other turns a name into a possessive: it uses the localized R.string.your text when
 * the name equals the stored user name, and appends 's otherwise.
 */
package com.cyvotor.android.helper

import com.cyvotor.android.FCApp
import com.cyvotor.android.library.R

class StringsHelper {
    companion object {

        fun getCapitalizedFirstCharacterOfEachWord(str: String): String {
            // Make the first character of every word capital

            val regex = " "
            val words = str.replace("_", " ").split(regex.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var myStringBuilder = StringBuilder()

            val lowerCaseWords = words.map {
                it.toLowerCase()
            }

            val capitalizedWords = lowerCaseWords.map {
                // Example: "MEMBER_forum posts" splits into MEMBER, forum and posts, and comes out
                // as "Member Forum Posts".
                val firstChar = it.substring(0, 1).toUpperCase()
                val remainingChar = it.substring(1)
                "$firstChar$remainingChar"
            }

            capitalizedWords.forEach {
                myStringBuilder.append("$it ")
            }

            val revisedString: String = myStringBuilder.toString()
            // Trim drops the space appended after the last word.
            return revisedString.trim()
        }

        fun getUserName(name: String): String {
            val userName = MyPreferences.getUserName()
            return if (name.contentEquals(userName!!)) {
                FCApp.getApplication()?.getString(R.string.your)!!
            } else {
                "$name's"
            }
        }
    }
}
