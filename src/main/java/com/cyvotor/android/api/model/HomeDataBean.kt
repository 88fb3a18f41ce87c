/*
 * Groups home data: featured contents, content modules, a moderator message, a module total and a
 * flag for private comments.
 */
package com.cyvotor.android.api.model

class HomeDataBean {
    var featuredContents: ArrayList<Content>? = null
    var contentModules: ArrayList<ContentModulesBean>? = null
    var moderatorMessage: ModeratorMessageBean? = null
    var totalContentModulesCount = 0
    var isPrivateCommentsAllowed = false
}
