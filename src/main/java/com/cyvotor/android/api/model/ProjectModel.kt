package com.cyvotor.android.api.model

/**
 * An issue-tracking project. It also travels between screens as Gson JSON.
 */
class ProjectModel {
    var projectId: Int = 0
    var title: String? = null
    var description: String? = null
    var coverImage: CoverImage? = null
    var archived: Boolean? = null
    var points: Int? = null
    var issueFields: List<IssueField>? = null
    var descriptionHyperMessage: DescriptionBocks? = null

    class CoverImage {
        var downloadUrl: String? = null
    }

    /**
     * requiredType is "OPTIONAL", "REQUIRED" or "HIDE_FIELD" for the field named by text.
     */
    class IssueField {
        var text: String? = null
        var requiredType: String? = null
    }
}
