/*
 * Walks the launch path from LauncherActivity through the slides, the login method screen, the
 * username screen, the community picker and the password screen into HomeActivity. A screenshot is
 * taken at each step. Each step uses next() to get the activity the previous one started, then
 * fills in fields and taps the toolbar button or list row. NATIVE graphics mode lets shot() render
 * the real decor view into a bitmap.
 */
package com.qualevio.multitenant

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.cyvotor.android.login.IntroSlidesActivity
import com.cyvotor.android.login.MultiTenantLoginIntroActivity
import com.cyvotor.android.login.MultiTenantMultipleCommunitiesActivity
import com.cyvotor.android.login.MultiTenantPasswordLoginAppActivity
import com.cyvotor.android.login.MultiTenantUsernameLoginAppActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start, as Android runs it: the backend stand-in is up (AppTest), FCApp comes from the
 * manifest, LauncherActivity from the launcher intent; a member goes through the intro slides and
 * the login screens into Home. Each screen reached is saved as target/screens/NN-name.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {
    @Test
    fun memberGoesFromTheLauncherThroughTheSlidesAndLoginIntoHome() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        shot(launcher, "01-launcher")
        // Runs 1.5 seconds of the launcher's timed work, so the slides activity has been started
        // before next() looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))

        val slides = next(launcher, IntroSlidesActivity::class.java)
        // Four taps on the button container step through the slides, and the fourth leaves them
        // for the login method screen.
        for (page in 1..4) {
            shot(slides, "02-slide-$page")
            slides.findViewById<View>(R.id.buttonContainer).performClick()
        }
        val method = next(slides, MultiTenantLoginIntroActivity::class.java)
        shot(method, "03-login-method")
        method.findViewById<View>(R.id.signInManuallyLayout).performClick()

        val username = next(method, MultiTenantUsernameLoginAppActivity::class.java)
        username.findViewById<EditText>(R.id.usernameEditText).setText("ann")
        shot(username, "04-username")
        username.findViewById<View>(R.id.toolbarRightText).performClick()

        val picker = next(username, MultiTenantMultipleCommunitiesActivity::class.java)
        shot(picker, "05-communities")
        picker.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(1)!!.itemView.performClick() // Home Cooks (Garden Club sorts first)

        val password = next(picker, MultiTenantPasswordLoginAppActivity::class.java)
        password.findViewById<EditText>(R.id.passwordEditText).setText("cookies1")
        shot(password, "06-password")
        password.findViewById<View>(R.id.toolbarRightText).performClick()

        val home = next(password, HomeActivity::class.java)
        // Home counts as ready once its ViewPager has an adapter with at least one page; a missing
        // pager or adapter counts as zero.
        waitUntil { (home.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager)?.adapter?.count ?: 0) > 0 }
        shot(home, "07-home")
    }

    /** Draws the activity's window into target/screens/[name].png. */
    private fun shot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // animations end
        val view = activity.window.decorView
        // The bitmap takes the laid-out decor view's size; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // mkdirs creates the folder on first use and does nothing when it already exists.
        File("target/screens").mkdirs()
        // The quality of 100 is ignored for lossless PNG; use closes the file stream even if
        // compress fails.
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
