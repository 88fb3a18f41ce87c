/*
 * Models an issue as a list entry. Unlike Issue, its status is a plain String, its type object is
 * named issueTypeDTO, and totalComments is a non-null Int starting at 0. moduleId is nullable yet
 * starts at 0.
 */
package com.cyvotor.android.api.model

class IssueItem : BaseModel() {
    var projectId = 0
    var projectName: String? = null
    var issueId = 0
    var title: String? = null
    var status: String? = null
    var totalUpVote = 0
    var totalDownVote = 0
    var issueType: String? = null
    var issueTypeDTO: IssueTypeWrapper? = null
    var totalComments = 0
    var displayUserName: String? = null
    var createdDate: Long? = null
    var alias: String? = null
    var moduleId: Int? = 0
    var hideIssueType = true
    var description: String? = null
    var issueAttachmentsMapList: List<IssueAttachment>? = null
    var comments: List<Comment>? = null
}
