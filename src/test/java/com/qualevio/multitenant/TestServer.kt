package com.qualevio.multitenant

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.library.R
import com.cyvotor.android.login.LoginType
import com.cyvotor.android.login.MultiTenantMultipleCommunitiesActivity
import com.cyvotor.android.login.MultiTenantPasswordLoginAppActivity
import com.cyvotor.android.login.MultiTenantUsernameLoginAppActivity
import com.cyvotor.backend.Backend
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's tests: the host's key store and the backend stand-in are there before the
 * application starts, and each test gets the backend with its seed data.
 */
abstract class AppTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun host() {
            FakeAndroidKeyStore.install()
            TestServer.start()
        }
    }

    @Before
    fun backend() {
        TestServer.start()
        // Android creates the manifest's content providers as the process starts, Robolectric
        // does not: Firebase's (it initialises the FirebaseApp that the API client's traces use).
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.qualevio.multitenant.firebaseinitprovider")
    }

    /** Frees the port: a test class with another Robolectric configuration has its own TestServer. */
    @After
    fun backendDown() {
        TestServer.stop()
    }
}

/**
 * The backend stand-in for the app under test: started fresh (seed data) for each test, always
 * on the port of the first start, which is the one BuildConfig.API_URL read.
 */
object TestServer {
    var backend: Backend? = null
        private set

    fun stop() {
        backend?.stop()
        backend = null
    }

    fun start(): Backend {
        backend?.stop()
        val port = System.getProperty("qualevio.api.url")?.substringAfterLast(':')?.toInt() ?: 0
        return Backend.start(port).also {
            backend = it
            System.setProperty("qualevio.api.url", it.url())
        }
    }
}

/** Runs the main looper, and lets the network threads work, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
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
 * [community] picked when the member has several); returns the password screen once it has
 * started Home.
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
    waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
    return screen
}
