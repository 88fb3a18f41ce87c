/*
 * Takes multi-prompt content 103 through MultiPromptActivity: a photo for the first prompt, then
 * three text answers, until the pager reaches the activity's own page, an ActivityDetailFragment.
 * Permissions are granted and the picker's file provider is registered before any tap, because the
 * camera intent writes to a content URI of that provider. The camera is played by the test: it
 * takes the queued intent, writes a small JPEG to its EXTRA_OUTPUT URI and returns RESULT_OK.
 */
package com.cyvotor.android.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.cyvotor.android.library.R
import com.cyvotor.android.multiprompt.MultiPromptActivity
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.signInAnn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.aprilapps.easyphotopicker.EasyImageFileProvider

/** The activity's own page at the end of a multi-prompt activity. */
@RunWith(RobolectricTestRunner::class)
class ActivityDetailFragmentTest : AppTest() {

    @Test
    fun afterThePromptsTheActivityPageShowsTheActivityAndTheAnswers() {
        val app = RuntimeEnvironment.getApplication()
        // These are granted before the photo picker asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The picker's URIs name this authority; without the provider, openOutputStream could not
        // resolve the camera's output URI.
        Robolectric.buildContentProvider(EasyImageFileProvider::class.java).create(ProviderInfo().apply {
            authority = "com.qualevio.multitenant.easyphotopicker.fileprovider"; grantUriPermissions = true })
        signInAnn()
        // as the home feed opens a multi-prompt activity not yet done
        val prompts = Robolectric.buildActivity(MultiPromptActivity::class.java, Intent(app, MultiPromptActivity::class.java)
            .putExtra("contentId", "103").putExtra("isModContent", true)).setup().get()
        val pager = prompts.findViewById<ViewPager2>(R.id.viewPager)
        // Four pages: the three prompts and, last, the activity's page.
        waitUntil { pager.adapter?.itemCount == 4 }

        // the first prompt asks for a photo with the answer
        prompts.findViewById<View>(R.id.addMediaImageView).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.textTakePhoto)!!.performClick()
        waitUntil { shadowOf(prompts).peekNextStartedActivityForResult()?.intent?.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // Popping the intent gives the URI where the photo must be written.
        val camera = shadowOf(prompts).nextStartedActivityForResult.intent
        app.contentResolver.openOutputStream(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(prompts).receiveResult(camera, Activity.RESULT_OK, Intent())
        // The answer for page i is typed, then Next moves to page i + 1. The third answer is
        // empty, and its click moves from page 2 to page 3, the activity page.
        for ((page, answer) in listOf("The window sill", "My cast iron pan", "").withIndex()) {
            prompts.editTextMessage.setText(answer)
            prompts.findViewById<View>(R.id.nextButton).performClick()
            waitUntil { pager.currentItem == page + 1 }
        }

        // single() fails the test unless exactly one ActivityDetailFragment is attached.
        val detail = prompts.supportFragmentManager.fragments.filterIsInstance<ActivityDetailFragment>().single()
        waitUntil { detail.scrollView.visibility == View.VISIBLE }
        assertEquals("Your kitchen in three steps", detail.titleTextView.text.toString())
        // The comments load after the page shows, so their count is polled.
        waitUntil { detail.getComments().size == 2 }
    }
}
