/*
 * Response model holding a list of projects and a total count on top of BaseModel.
 */
package com.cyvotor.android.api.model

class ProjectsListModel: BaseModel() {
    var issueTrackingProjectInfos: List<ProjectModel>? = null
    var totalCount: Int = 0
}
