/*
 * Kinds of web content, compared and passed as names in intents.
 */
package com.cyvotor.android.helper

enum class WebViewType {
    Survey, File, Link, HTML_DATA
}
