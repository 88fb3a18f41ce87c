/*
 * Envelope holding a nullable list of communities in one field.
 */
package com.cyvotor.android.api.model

import java.util.ArrayList

class CommunitiesWrapper {
    var communities: ArrayList<Community>? = null
}
