/*
 * Activity counters, each zero until set; totalCount is stored as given, not summed here.
 */
package com.cyvotor.android.api.model

class ActivitiesStat {
    var totalCount: Int = 0
    var loginCount: Int = 0
    var contentCount: Int = 0
    var surveyCount: Int = 0
    var uploadCount: Int = 0
    var commentsCount: Int = 0
    var votingCount: Int = 0
    var followingCount: Int = 0
}
