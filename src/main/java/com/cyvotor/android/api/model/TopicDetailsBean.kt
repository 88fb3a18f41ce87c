/*
 * Pairs one Topic with its content modules; the total count is stored separately, not derived from
 * the list.
 */
package com.cyvotor.android.api.model

class TopicDetailsBean {

    var topic: Topic? = null

    var contentModules: ArrayList<ContentModulesBean>? = null

    var totalContentModulesCount: Int = 0

}
