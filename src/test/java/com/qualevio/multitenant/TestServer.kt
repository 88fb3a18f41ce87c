package com.qualevio.multitenant

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.cyvotor.backend.Backend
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
