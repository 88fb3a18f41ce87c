/*
 * Finds the final playable address of a video that sits behind HTTP redirects and gives it to
 * EasyVideoPlayer together with matching cookies. loadRedirectVideoUrl runs an AsyncTask that
 * reads a Location header without following it. If no redirect to another host is found, it falls
 * back to getRedirectUrl, and it then resets the player on the main thread. getRedirectUrl sends a
 * request and takes the Location of a 301, 302 or 303 response. When that target differs from the
 * input only by scheme, it probes again and may call itself recursively. Cookies come from
 * QualeVioApi.cookiesStore, and each request sends only those that cookieMatchesHost accepts for
 * its host.
 */
package com.cyvotor.android.helper

import android.net.Uri
import android.os.AsyncTask
import android.text.TextUtils
import com.afollestad.easyvideoplayer.EasyVideoPlayer
import com.cyvotor.android.api.QualeVioApi
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URL

class VideoHelper {

    val TAG: String = "VideoHelper"

    /**
     * Compares domains after stripping a leading dot. A cookie for ".example.org" matches
     * "example.org" and "cdn.example.org" but not "badexample.org". A null or empty domain never
     * matches.
     */
    private fun cookieMatchesHost(cookie: HttpCookie, host: String): Boolean {
        val domain = cookie.domain?.trimStart('.') ?: return false
        if (domain.isEmpty()) return false
        return host.equals(domain, ignoreCase = true) || host.endsWith(".$domain", ignoreCase = true)
    }


    fun loadRedirectVideoUrl(urlString: String, videoView: EasyVideoPlayer) {

        // doInBackground always returns null, so the address and cookies reach onPostExecute
        // through these fields.
        class VideoRedirect : AsyncTask<Void, Void, String?>() {

            var secondUrl: String? = null
            val cookies = ArrayList<HttpCookie>()

            override fun doInBackground(vararg p0: Void?): String? {
                val url = URL(urlString)
                val conn = FirebasePerfUrlConnection.instrument(
                    url.openConnection()
                ) as HttpURLConnection

                // Redirects are not followed, so the Location header of the first response can be
                // read directly.
                conn.instanceFollowRedirects = false
                var store = QualeVioApi.cookiesStore
                var cks = store!!.cookies

                // Collects cookies whose domain text appears in the base URL. The request then
                // sends only those that also match the video host.
                for (cookie in cks) {
                    if(ConfigHelper.getBaseUrl().contains(cookie.domain))
                        cookies.add(cookie)

                }

                conn.addRequestProperty("Cookie", TextUtils.join(";", cookies.filter { cookieMatchesHost(it, url.host) }))
                secondUrl = conn.getHeaderField("Location")?.let { URL(url, it).toString() }
                conn.disconnect()


                // When there is no redirect, or it stays on the same host, the full request in
                // getRedirectUrl decides the address instead.
                if (secondUrl == null || URL(secondUrl).host == url.host) {
                    secondUrl = getRedirectUrl(urlString, videoView)
                }

                val targetHost = secondUrl?.let { runCatching { URL(it).host }.getOrNull() }
                // Keeps only cookies valid for the final host. If that host cannot be parsed,
                // every cookie is dropped.
                cookies.retainAll { targetHost != null && cookieMatchesHost(it, targetHost) }

                Logger.i(TAG, String.format("secondUrl: %s", secondUrl))

                return null
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                // When no address was found, the player is left untouched.
                if (secondUrl != null) {
                    videoView.reset()
                    videoView.setCookies(cookies)
                    videoView.setSource(Uri.parse(secondUrl))
                }
            }
        }

        VideoRedirect().execute()
    }


    /**
     * Returns the Location of a 301, 302 or 303 response. It returns null on 200, on any other
     * status or on an exception, unless the scheme check below replaces the value. videoView is
     * only passed on to the recursive call.
     */
    fun getRedirectUrl(url: String, videoView: EasyVideoPlayer): String? {
        var secondUrl: String? = null
        try {
            var conn = FirebasePerfUrlConnection.instrument(
                URL(url).openConnection()
            ) as HttpURLConnection
            conn.readTimeout = 60000
            conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8")
            conn.addRequestProperty("User-Agent", "Mozilla")
            var store = QualeVioApi.cookiesStore!!
            var cookies = store.cookies


            conn.setRequestProperty("Cookie", TextUtils.join(";", cookies.filter { cookieMatchesHost(it, conn.url.host) }))
            conn.addRequestProperty("Referer", "research-portal.example")
            conn.connectTimeout = 60000


            Logger.i(TAG, "Request URL ... $url")

            var redirect = false

            // normally, 3xx is redirect
            val status = conn.responseCode
            // Only 301, 302 and 303 count as redirects; any other status, such as 307 or 308,
            // leaves secondUrl null.
            if (status != HttpURLConnection.HTTP_OK) {
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                )
                    redirect = true
            }

            Logger.i(TAG, "Response Code ... $status")

            if (redirect) {

                // get redirect url from "location" header field
                secondUrl = conn.getHeaderField("Location")

                // get the cookie from the response
                val cookies = conn.getHeaderField("Set-Cookie")
                conn.disconnect()


                conn = FirebasePerfUrlConnection.instrument(
                    URL(secondUrl).openConnection()
                ) as HttpURLConnection
                // The Set-Cookie value from the first response is attached only when the redirect
                // target is on the same host as the original URL.
                if (conn.url.host.equals(URL(url).host, ignoreCase = true)) {
                    conn.setRequestProperty("Cookie", cookies)
                }
                conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8")
                conn.addRequestProperty("User-Agent", "Mozilla")
                conn.addRequestProperty("Referer", "google.com")

                Logger.i(TAG, "Redirect to URL : $secondUrl")

            }
            conn.disconnect()
        } catch (e: Exception) {
            secondUrl = null
            e.printStackTrace()


        }

        try {
            val secondUrlIsHttps = secondUrl?.contains("https://")
            val checkHttps = secondUrl?.replace("https://", "http://")

            if (checkHttps == url) {
                if (secondUrlIsHttps == true) {
                    secondUrl = secondUrl?.replace("http://", "https://")
                }

                var conn = FirebasePerfUrlConnection.instrument(
                    URL(secondUrl).openConnection()
                ) as HttpURLConnection
                conn.instanceFollowRedirects = false
                var store = QualeVioApi.cookiesStore!!
                var cks = store!!.cookies
                conn.setRequestProperty("Cookie", TextUtils.join(";", cks.filter { cookieMatchesHost(it, conn.url.host) }))

                var nextUrl = conn.getHeaderField("Location")
                conn.disconnect()


                // A missing Location or one on the same host leads to a recursive call with the
                // https address.
                if (nextUrl == null || URL(nextUrl).host == URL(secondUrl).host) {
                    nextUrl = getRedirectUrl(secondUrl!!, videoView)

                }

                // A null result from the probe keeps the https address found earlier.
                if (nextUrl != null) {
                    secondUrl = nextUrl
                }

                Logger.i(TAG, String.format("secondUrl: %s", nextUrl))
            }


        } catch (e: Exception) {
            e.printStackTrace()

        }
        return secondUrl

    }
}
