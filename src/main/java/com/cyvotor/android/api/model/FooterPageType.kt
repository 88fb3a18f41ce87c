/*
 * Distinguishes footer pages that are external, shown as an overlay, or internal.
 */
package com.cyvotor.android.api.model

enum class FooterPageType {
    EXTERNAL,
    OVERLAY,
    INTERNAL
}
