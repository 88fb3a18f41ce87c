/*
 * Lists three fixed community values; their declaration order sets each one's ordinal.
 */
package com.cyvotor.android.login

enum class Community {
    QualeVio,
    Hulu,
    Target,
}
