/*
 * Entry activity that decides where the app starts. It first runs the update check and stops if
 * that returns true; otherwise initializeApp builds the splash screen, reads logout and push
 * flags, logs analytics and routes the user. Routing follows a deep link if one applies, logs in
 * again with stored credentials and opens HomeActivity if the user is logged in, or calls login()
 * after a delay. The activity listens on the event bus for failed logins from registration in
 * initializeApp until onDestroy.
 */
package com.qualevio.multitenant

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.FailedLoginEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.DeepLinkHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.UserHelper
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.login.presenter.HelpDeskPresenter
import com.cyvotor.android.login.view.HelpDeskView
import com.cyvotor.android.push.PushNotificationHelper
import com.cyvotor.android.test.IdlingResourceManagerInterface
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.otto.Subscribe

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

import unnamed.AppUpdateHelper

class LauncherActivity : BaseActivity(), HelpDeskView {
    private val TAG = "LauncherActivity"

    /**
     * These flags are nullable because they are read from a bundle that may itself be null.
     */
    private var loggedOut: Boolean? = false
    private var loggedOutFromNotification: Boolean? = false
    private var comingFromLocalPush:Boolean? = null
    private lateinit var updateHelper: AppUpdateHelper

    var helpDeskLayout: RelativeLayout? = null
    /**
     * Created when the activity is constructed, with this activity as its HelpDeskView.
     */
    var helpPresenter: HelpDeskPresenter = HelpDeskPresenter(this)

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate")

        super.onCreate(savedInstanceState)

        updateHelper = AppUpdateHelper(this)
        // When this returns true none of the setup below runs: no layout, no bus registration and
        // no routing.
        if (updateHelper.checkForUpdates()) {
            return
        }

        initializeApp(savedInstanceState)
    }

    private fun initializeApp(savedInstanceStateArgs: Bundle?) {
        // With no saved state the launch Intent's extras are used, so callers can pass "loggedOut"
        // and the other flags as extras. If both are null, every flag read below is null.
        val savedInstanceState: Bundle? = savedInstanceStateArgs ?: intent.extras

        MyPreferences.saveIsMultitenant(true)

        // When the app is already running and the launcher icon is tapped again, Android can
        // create a new launcher instance on top of the existing task. Finishing here brings back
        // that task instead of starting the app again.
        if (!isTaskRoot
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action != null
            && intent.action!!.equals(Intent.ACTION_MAIN)
        ) {

            finish()
            return
        }

        setContentView(R.layout.activity_container_splash)

        helpDeskLayout = findViewById(R.id.helpDeskLayout)

        findViewById<View>(R.id.closeChatIcon).setOnClickListener {
            helpPresenter.onCloseChatClicked()
        }

        findViewById<View>(R.id.helpDeskLayout).setOnClickListener {
            helpPresenter.onLayoutClicked()
        }

        // A null bundle gives null here, not false; checkForDeepLinks treats null the same as
        // false.
        loggedOut = savedInstanceState?.getBoolean("loggedOut", false)

        loggedOutFromNotification =
            savedInstanceState?.getBoolean("loggedOutFromNotification", false)

        // Check if the Activity is being created from unread local push
        comingFromLocalPush = savedInstanceState?.getBoolean("localPush", false)
        Logger.i("PeriodicWorker", "localPush: $comingFromLocalPush")

        // [START firebase_analytics]
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // [END firebase_analytics]


        FCApp.setApplicationId("com.qualevio.multitenant")
        FCApp.getAnalyticsManager()?.setSuperProperties(EventProperty.getSuperProperties())

        // [FIREBASE] Analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Id")
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Name")
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
        mFirebaseAnalytics?.logEvent("app_open", bundle)


        initCrashReporting()

        checkForDeepLinks()

        BusProvider.register(this)

        helpPresenter.onCreate()

        loggedOutFromNotification?.let {
            if (it) {
                val message = FCApp.getApplication()?.getString(R.string.notification_for_different_community)
                Toast.makeText(FCApp.getApplication(), message, Toast.LENGTH_LONG).show()
            }
        }

        // The preference works as a one-shot flag. It is cleared before the event is logged, so
        // each local-notification open is counted once.
        val fromLocalPush = MyPreferences.getIsOpenFromLocalNotification()
        if (fromLocalPush) {
            MyPreferences.saveIsOpenFromLocalNotification(false)
            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.LOCAL_PUSH_NOTIFICATION_OPENED))
        }
    }

    private fun checkForDeepLinks() {
        val appLinkData = intent.data
        if ((loggedOut == null || !loggedOut!!) && appLinkData != null && appLinkData.isHierarchical) {
            val link = intent.dataString
            Log.i("MyApp", "Deep link clicked " + link!!)
            DeepLinkHelper.processLink(this, link)
        } else if (UserHelper.isUserLoggedIn()) {
            launchHomeActivity()
        } else {
            // The idling resource marks the delayed action as pending so UI tests wait for it. The
            // finally block ends the action even if login() throws.
            IdlingResourceManagerInterface.onStartAsyncAction("launchMainActivityAction")

            val handler = Handler()
            handler.postDelayed({
                try {
                    // If DeepLinkHelper.isComingFromBranch is set by the time the 1500 ms delay
                    // ends, login is skipped.
                    if (!DeepLinkHelper.isComingFromBranch) {
                        login()
                    }
                } finally {
                    IdlingResourceManagerInterface.onEndAsyncAction("launchMainActivityAction")
                }
            }, 1500)
        }
    }

    private fun initCrashReporting() {
        Log.i(TAG, "initCrashReporting")
    }

    override fun onStart() {
        super.onStart()
        // The result is ignored here; unlike onCreate, a true result does not stop anything.
        updateHelper.checkForUpdates()
    }

    override fun onResume() {
        super.onResume()
        helpPresenter.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // When any of the three deep-link screens returns, the launcher closes instead of being
        // shown again.
        if (requestCode == DeepLinkHelper.DEEP_LINK_ACTIVITY_CODE
            || requestCode == DeepLinkHelper.DEEP_LINK_CATEGORY_CODE
            || requestCode == DeepLinkHelper.DEEP_LINK_TOPIC_CODE) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        BusProvider.unregister(this)
    }

    fun launchHomeActivity() {
        // Both login calls fit this variable because of the out projections, even though their
        // response types differ.
        var observable: Observable<out ApiResponse<out Any>>? = null
        // Stored username and password take priority and are sent with the device time zone.
        // Without both, a stored security token must be present for the container login.
        if (MyPreferences.getUserName() != null && MyPreferences.getPassword() != null) {
            observable = QualeVioApi.getEndpoints().login(
                MyPreferences.getUserName()!!,
                MyPreferences.getPassword()!!,
                DateHelper.getTimeZone()
            )
        } else {
            observable = QualeVioApi.getEndpoints().containerLogin(MyPreferences.getSecurityToken()!!)
        }

        // Push settings are fetched whatever the login result, before the login response arrives.
        PushNotificationHelper.fetchPushSettings()

        // Casting to the raw ApiResponse makes the error flag readable whichever call was made.
        // Observing on the main thread lets login() and startActivity run on the UI thread.
        observable
            ?.cast(ApiResponse::class.java)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ response ->
                if (response.error) {
                    // The stored credentials were refused: back to the login screens.
                    login()
                } else {
                    openHome()
                }
            }, {
                // Offline or no answer: Home opens as before, and its own calls log in again.
                Log.e(TAG, "Login request failed", it)
                openHome()
            })
    }

    private fun openHome() {
        // finish() after startActivity takes the launcher off the back stack, so Back from Home
        // does not return to the splash screen.
        val intent = Intent(this@LauncherActivity, HomeActivity::class.java)
        intent.putExtra("isComingFromLogin", true)
        intent.putExtra("nameOfCommunityToWhiteLabel", "Sample Community")
        startActivity(intent)
        finish()
    }

    override fun getPresenter(): BasePresenter? {
        return null
    }

    override fun getLayoutView(): RelativeLayout? {
        // This is null until initializeApp finds the layout, and stays null when the update check
        // stopped onCreate early.
        return helpDeskLayout
    }

    override fun getActivity(): AppCompatActivity {
        return this
    }

    /**
     * Otto calls this only while the activity is registered on BusProvider. The help desk is
     * notified first, then any logged-in session is ended.
     */
    @Subscribe
    fun onFailedLoginEvent(event: FailedLoginEvent) {
        helpPresenter.onFailedLoginEvent()
        if (UserHelper.isUserLoggedIn()) {
            UserHelper.logoutUser(this)
        }
    }
}
