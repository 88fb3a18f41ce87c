/*
 * Models a full issue with project and module ids, vote totals, status, type, author, attachments
 * and comments. Most fields are nullable and start null, so readers must null-check them.
 * projectId, issueId and both vote totals default to zero, and hideIssueType defaults to true.
 */
package com.cyvotor.android.api.model

class Issue : BaseModel() {
    var projectId = 0
    /**
     * Nullable, yet it starts at 0, so an unset module reads as 0 rather than null.
     */
    var moduleId: Int? = 0
    var hideIssueType = true
    var issuePriorityScoreTypeId: Int? = null
    var priorityScore: String? = null
    var projectName: String? = null
    var issueId = 0
    var title: String? = null
    var url: String? = null
    var totalUpVote = 0
    var totalDownVote = 0
    var status: IssueStatus? = null
    var createdDate: Long? = null
    var displayUserName: String? = null
    var totalComments: Int? = null
    var type: IssueTypeWrapper? = null
    var description: String? = null
    var alias: String? = null
    var issueType: String? = null
    var issueAttachmentsMapList: List<IssueAttachment>? = null
    var editable: Boolean? = null
    var deletable: Boolean? = null
    var author: Author? = null
    var comments: List<Comment>? = null
}
