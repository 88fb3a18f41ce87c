package com.cyvotor.android.api.model

/**
 * A footer page: url for INTERNAL and EXTERNAL pages, content (HTML) for OVERLAY ones.
 */
class FooterPageBean {
    var title: String? = null
    var url: String? = null
    var content: String? = null
    var type: FooterPageType? = null
}
