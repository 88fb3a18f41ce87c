/*
 * Response model that adds one optional, read-only project to the BaseModel fields.
 */
package com.cyvotor.android.api.model

class ProjectModelWrapper: BaseModel() {
    val project: ProjectModel? = null}
