/*
 * Groups two nullable Content lists, one Content, a GeoLocationMap and a count defaulting to zero.
 */
package com.cyvotor.android.api.model

import java.util.ArrayList

class MemberForumDetail {

    var featuredContents: ArrayList<Content>? = null

    var contents: ArrayList<Content>? = null

    var userContentModule: Content? = null

    var geoLocationMap: GeoLocationMap? = null

    var totalContentsCount: Int = 0
}
