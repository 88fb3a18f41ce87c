package com.qualevio.multitenant

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.backend.Backend
import com.google.firebase.provider.FirebaseInitProvider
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
        // Android creates the manifest's content providers as the app starts; Robolectric leaves
        // them out: Firebase's (which the network calls' performance traces need) is created here
        Robolectric.buildContentProvider(FirebaseInitProvider::class.java).create("com.qualevio.multitenant.firebaseinitprovider")
        // each test is a new process: FileProvider forgets the file roots of the last one
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}

/**
 * The backend stand-in for the app under test: started fresh (seed data) for each test, always
 * on the port of the first start, which is the one BuildConfig.API_URL read.
 */
object TestServer {
    private var backend: Backend? = null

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
 * Signs a member in by the app's stored-credential path: the user name and password it keeps after
 * a login, with which it logs in again whenever the server asks (QualeVioApi.blockingLogin).
 */
fun signInStored(user: String = "ann", password: String = "cookies1") {
    MyPreferences.saveUserName(user)
    MyPreferences.savePassword(password)
}
