/*
 * Checks that a request still succeeds after the server forgets every session. The member signs
 * in, the test server restarts, and an account call passed through QualeVioApi.run has to answer
 * with error false.
 */
package com.cyvotor.android.api

import com.cyvotor.android.api.model.AccountSettingsBean
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.helper.UserHelper
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QualeVioApiTest : AppTest() {
    @Test
    fun aCallWhoseSessionHasEndedLogsInAgainWithTheStoredCredentialsAndIsRetried() {
        signIn("dave", "tomato44")
        waitUntil { UserHelper.isUserLoggedIn() }
        TestServer.start() // the server forgets every session; the app keeps its cookie
        var account: ApiResponse<AccountSettingsBean>? = null
        // The response arrives asynchronously through subscribe, so the test polls for it.
        QualeVioApi.run { QualeVioApi.endpoints.getUserAccount() }.subscribe { account = it }
        waitUntil { account != null }
        assertEquals(false, account!!.error)
    }
}
