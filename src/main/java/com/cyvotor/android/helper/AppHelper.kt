package com.cyvotor.android.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.cyvotor.android.FCApp
import org.apache.commons.lang3.StringUtils

/**
 * This class performs app specific operations needed by the app
 */
object AppHelper {

    /**
     * Compares two version strings segment by segment
     * @param v1 original version
     * @param v2 version to check
     * @return 0 if the same value, 1 if v1 is newer, 2 if v1 is older, and -1 if no segment differs.
     */
    fun versionCompare(v1: String, v2: String): Int {
        // Determine how many delimiters are in the string
        val dotCount1 = StringUtils.countMatches(v1, ".")
        val dotCount2 = StringUtils.countMatches(v2, ".")

        var padded2 = v2
        var padded1 = v1

        // If the delimiters are not the same integer, then they are not the same structure...IE. 433.12 vs 433.12.4
        if (dotCount1 != dotCount2) {
            //0's will be added to the version that has less constants in the version
            val diff = Math.abs(dotCount1 - dotCount2)
            // Padding gives both strings the same segment count, so the loop below can index
            // split2 with split1's indices.
            if (dotCount1 > dotCount2) {

                for (i in 1..diff) {
                    padded2+=".0"
                }
            }else {
                for(i in 1..diff) {
                    padded1+=".0"
                }
            }
        }

        // Equal after padding counts as the same, so 1.2 and 1.2.0 return 0.
        if (padded1 == padded2) return 0

        val split1 = StringUtils.split(padded1, ".")
        val split2 = StringUtils.split(padded2, ".")


        for (i in split1.indices) {
            var g1 = ""
            var g2 = ""
            // A lowercase letter becomes its two-digit alphabet position: 'a' is 01, 'b' is 02, so
            // segment 3b reads as 302.
            for(c in split1[i].toCharArray()) {
                val b = (c.toInt())
                if(!c.isLetter()) g1 += b.toChar().toString() else g1 += if(((b - 97) + 1) < 10) "0" + ((b - 97) + 1) else ((b - 97) + 1)
            }
            for(c in split2[i].toCharArray()) {
                val b = (c.toInt())
                if(!c.isLetter())  g2 += b.toChar().toString() else g2 += if(((b - 97) + 1) < 10) "0" + ((b - 97) + 1) else ((b - 97) + 1)
            }
             // The leading 1 keeps leading zeros significant: 05 becomes 105, while 5 becomes 15.
             // Digits beyond Int range throw NumberFormatException.
             split1[i] = "1$g1"
             split2[i] = "1$g2"
            val v1 =  split1[i].toInt()
            val v2 =  split2[i].toInt()
            if (v1 != v2) {
                return if (v1 > v2) 1 else 2
            }
        }

        // Reached when the strings differ but every converted segment matches, e.g. 1.a and 1.01
        // both become 101.
        return -1
    }

    fun openGooglePlay(activity: Activity) {
        val appPackageName = FCApp.getApplication()?.packageName
        try {
            // The market scheme opens the store app; if nothing handles it, the web listing opens
            // instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }

    }

    fun formatStringToHtmlParagraph(input:String):String{
        var str = input

        str = "<p>" + str.replace("\n", "<br>") + "</p>"
        return str
    }

    fun escapeNewlineForJson(input: String): String {
        var str = input
        str = str.replace("\n", "\\n")
        return str
    }
}
