/*
 * Holds a nullable list of Survey objects, null until assigned.
 */
package com.cyvotor.android.api.model

class SurveysApiResponse {

    var surveys: ArrayList<Survey>? = null

}
