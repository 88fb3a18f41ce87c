package com.cyvotor.android

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.helper.UserHelper
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FCAppTest : AppTest() {
    /** A call made straight to the server (no re-login on the way): true when the session holds. */
    private fun sessionHolds() = try {
        QualeVioApi.endpoints.getUserAccount().toBlocking().first().error == false
    } catch (e: Exception) {
        false
    }

    @Test
    fun theStartLogsAStoredMemberInAgainInTheBackground() {
        signIn("dave", "tomato44")
        waitUntil { UserHelper.isUserLoggedIn() }
        TestServer.start() // a new day: the server has forgotten the session
        waitUntil { !sessionHolds() }
        FCApp.application!!.onCreate() // the process starts again with the stored credentials
        waitUntil { sessionHolds() }
    }
}
