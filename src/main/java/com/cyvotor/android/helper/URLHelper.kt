package com.cyvotor.android.helper

import java.net.MalformedURLException
import java.net.URL

class URLHelper {

    companion object {

        val TAG = "URLHelper"

        fun constructUrlFromBaseUrl(urlBase: String, urlPath: String?): String? {
            if (urlPath == null) {
                return null
            }
            return if (isURL(urlPath)) {
                urlPath
            } else String.format("%s%s", urlBase, urlPath)
        }

        @Throws(MalformedURLException::class)
        fun areBaseURLsSimilar(url1: String, url2: String): Boolean {
            val parsedUrl1 = URL(url1)
            val parsedUrl2 = URL(url2)
            val baseUrl1 = parsedUrl1.host.replace("www.", "")
            val baseUrl2 = parsedUrl2.host.replace("www.", "")
            return baseUrl1 == baseUrl2
        }

        fun isVideoUrl(url: String?): Boolean {
            return (url
                    != null && (url.contains("youtube") || url.contains("youtu.be") || url.contains(
                    "vimeo") || url.contains(".mp4") || url.contains(".mp4") || url.contains(".avi")))
        }

        /**
         * Constructs url from base url.
         *
         * @param urlPath the url path
         * @return the url
         */
        fun constructUrlFromBaseUrl(urlPath: String?): String? {
            // isURL is false for null, so the !! below cannot throw. Null falls through to the
            // overload, which returns null.
            if (isURL(urlPath)) {
                if (!startsWithProtocol(urlPath!!)) {
                    return "http://" + urlPath
                }
            }

            return constructUrlFromBaseUrl(ConfigHelper.getBaseUrl(), urlPath)
        }

        /**
         * Gets base url.
         *
         * @return the base url
         */
        fun getBaseUrl(): String {
            return ConfigHelper.getBaseUrl()
        }

        fun startsWithProtocol(url: String): Boolean {
            // Matches only at the start of the string.
            return url.startsWith("http") || url.startsWith("https") || url.startsWith("www")
        }

        /**
         * Checks if string url is a valid url.
         *
         * @param url a string represent url
         * @return if string is a url true else false
         */
        fun isURL(url: String?): Boolean {
            return (url
                    != null && (startsWithProtocol(url) || url.contains(".com") || url.contains(".net")))
        }

        /**
         * Gets parameter from url. for example "email=yourMail&lastName=yourLastName" by parameter "email" return yourMail

         * @param url a string represent url
         * *
         * @param parameter a string represent url parameter or extra
         * *
         * @return return parameter value
         */
        fun getParameterFromUrl(url: String, parameter: String): String? {

            // The mail address is removed as literal text here.
            val queryString = url.replace(getMailAddressFromUrl(url), "").replace("?", "")
                    .replace("mailto:", "")

            val parameters = queryString.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (query in parameters) {
                val parameterWithEqual = "$parameter="
                // The first pair starting with "name=" wins.
                if (query.startsWith(parameterWithEqual)) {
                    return query.substring(parameterWithEqual.length)
                }
            }
            return null
        }

        /**
         * Gets mail address from url from email intent.

         * @param url a string represent mail intent url
         * *
         * @return return mail address String
         */
        fun getMailAddressFromUrl(url: String): String {
            val mailAddress: String
            if (url.contains("?")) {
                mailAddress = url.substring(url.indexOf("mailto:") + 7, url.indexOf("?"))
            } else {
                mailAddress = url.substring(url.indexOf("mailto:") + 7, url.length)
            }
            return mailAddress
        }
    }
}
