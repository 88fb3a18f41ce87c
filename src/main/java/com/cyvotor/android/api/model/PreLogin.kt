/*
 * Groups an Author, LoginSettings, version string and Community. footerPages starts as an empty
 * list, and push notifications default to true.
 */
package com.cyvotor.android.api.model

import java.util.ArrayList

class PreLogin {

    var loggedinUser: Author? = null
    var loginSettings: LoginSettings? = null
    var googlePlayVersion: String? = null
    var community: Community? = null
    var pushNotificationsEnabled = true

    var footerPages: ArrayList<FooterPageBean> = ArrayList()
}
