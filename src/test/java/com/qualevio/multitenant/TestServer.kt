package com.qualevio.multitenant

import android.Manifest
import android.app.Activity
import android.app.Application.ActivityLifecycleCallbacks
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import com.cyvotor.android.FCApp
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.DeepLinkHelper
import com.cyvotor.android.helper.MyPreferences
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.cyvotor.android.login.LoginType
import com.cyvotor.android.login.MultiTenantMultipleCommunitiesActivity
import com.cyvotor.android.login.MultiTenantPasswordLoginAppActivity
import com.cyvotor.android.login.MultiTenantUsernameLoginAppActivity
import com.cyvotor.backend.Backend
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Base of the app's tests: the host's key store and the backend stand-in are there before the
 * application starts, and each test gets the backend with its seed data.
 */
abstract class AppTest {
    companion object {
        @Volatile
        var crash: Throwable? = null

        @JvmStatic
        @BeforeClass
        fun host() {
            // Android's own handler, last in the chain that the app's libraries wrap: a crash on
            // another thread fails the test that runs, with its trace (Mixpanel's handler, left
            // with none to hand on to, ends the whole VM)
            Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
            FakeAndroidKeyStore.install()
            TestServer.start()
        }
    }

    private val opened = mutableListOf<Activity>()

    @Before
    fun backend() {
        TestServer.start()
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { opened += activity }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        // A new process: the app's static state as its classes start it
        QualeVioApi.endpoints = QualeVioApi.getQualeVioEndpoints(ConfigHelper.baseUrl)
        DeepLinkHelper.isComingFromBranch = false
        BusProvider.clearObjects() // the last test's screens leave the event bus (their handlers are dropped before this test's register)
        MyPreferences.saveIsMultitenant(true) // as the launcher, which every start goes through, saves it
        // The member answered the system's notification question on an earlier start: Home asks
        // nothing, so no permission dialog (which Robolectric lists as a started activity) is taken
        // for the screen that the app starts next
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The device's id, which FCApp reads at its start: Robolectric's settings have none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5e1f0c3a9b7d2e41")
        FCApp.mDeviceId = Settings.Secure.getString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID)
        // Android starts the manifest's content providers before the application; Robolectric
        // 4.18 starts none, so the host starts them here: Firebase's and the start-up one
        // (WorkManager)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.qualevio.multitenant.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.qualevio.multitenant.androidx-startup")
        // and FileProvider forgets the file roots of the last process
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * MyPreferences keeps the first application's preferences for the whole sandbox: each test
     * leaves them empty, as the next start (a new install) finds them.
     */
    @After
    fun newInstall() {
        // The process ends: its activities' windows close (else a later test's frame lays them out)
        opened.filter { it.window.decorView.isAttachedToWindow }.forEach { it.windowManager.removeViewImmediate(it.window.decorView) }
        val prefs = MyPreferences::class.java.getDeclaredField("sharedPreferences").apply { isAccessible = true }
        (prefs.get(null) as SharedPreferences).edit().clear().commit()
        crash?.let { crash = null; throw it }
    }
}

/**
 * The backend stand-in for the app under test: fresh (seed data) for each test. Each sandbox (class
 * loader) starts its own on a free port before its BuildConfig.API_URL reads the port, and keeps
 * that port bound until the run ends, so another run on this machine can't take it in between.
 */
object TestServer {
    var backend: Backend? = null
        private set

    fun start(): Backend = (backend?.restart() ?: Backend.start(0).also { System.setProperty("qualevio.api.url", it.url()) })
        .also { backend = it }
}

/** Runs the main looper, with its clock keeping pace, and lets the network threads work, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    repeat(1500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // the clock runs as the test waits
    }
    throw AssertionError("condition not met in time")
}

/** The next activity that [from] started, launched as Android would. */
fun <T : Activity> next(from: Activity, type: Class<T>): T {
    lateinit var intent: Intent
    waitUntil { shadowOf(from).peekNextStartedActivity()?.also { intent = it } != null }
    shadowOf(from).nextStartedActivity
    check(intent.component?.className == type.name) { "started ${intent.component?.className}, not ${type.name}" }
    return Robolectric.buildActivity(type, intent).setup().get()
}

/**
 * Signs [name] in through the app's own login screens, as "Sign in manually" starts them (with
 * [community] picked when the member has several); returns the password screen, which starts
 * Home once the login has gone through.
 */
fun signIn(name: String, password: String, community: String? = null): MultiTenantPasswordLoginAppActivity {
    val username = Robolectric.buildActivity(MultiTenantUsernameLoginAppActivity::class.java, Intent()
        .putExtra("loginType", LoginType.MULTI_TENANT_USERNAME.toString())).setup().get()
    username.findViewById<EditText>(R.id.usernameEditText).setText(name)
    username.findViewById<View>(R.id.toolbarRightText).performClick()
    val screen = if (community == null) next(username, MultiTenantPasswordLoginAppActivity::class.java) else {
        val picker = next(username, MultiTenantMultipleCommunitiesActivity::class.java)
        val list = picker.findViewById<RecyclerView>(R.id.list)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.communityTextView).text == community }.performClick()
        next(picker, MultiTenantPasswordLoginAppActivity::class.java)
    }
    screen.findViewById<EditText>(R.id.passwordEditText).setText(password)
    screen.findViewById<View>(R.id.toolbarRightText).performClick()
    return screen
}

/** Opens [link] with the app, as Android hands a tapped link to the activity whose filter takes it. */
fun openLink(link: String): LauncherActivity {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
    val taker = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)?.activityInfo?.name
    check(taker == LauncherActivity::class.java.name) { "$link is taken by $taker" }
    return Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()
}

/** Opens Home's More drawer and answers its first row, bound as the drawer binds it, that [pick] chooses. */
fun moreItem(home: HomeActivity, pick: (View) -> Boolean): View {
    home.findViewById<View>(R.id.itemMore).performClick()
    val list = home.findViewById<RecyclerView>(R.id.recyclerview)
    lateinit var row: View
    waitUntil {
        val adapter = list.adapter as SectionedRecyclerViewAdapter
        (0 until adapter.itemCount).map { adapter.createViewHolder(list, adapter.getItemViewType(it)).also { h -> adapter.bindViewHolder(h, it) }.itemView }
            .firstOrNull(pick)?.also { row = it } != null
    }
    return row
}

/** Signs ann in to Home Cooks through the login screens, and waits until the login has gone through. */
fun signInAnn() = signIn("ann", "cookies1", "Home Cooks").also { waitUntil { shadowOf(it).peekNextStartedActivity() != null } }
