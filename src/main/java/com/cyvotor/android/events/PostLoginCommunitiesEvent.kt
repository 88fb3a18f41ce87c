/*
 * Bundles a nullable community, a required community count, and a sendMagicLink flag that defaults
 * to false.
 */
package com.cyvotor.android.events

import com.cyvotor.android.api.model.Community

class PostLoginCommunitiesEvent(
        val community: Community? = null,
        val numberOfCommunities: Int,
        val sendMagicLink: Boolean = false
) {


}
