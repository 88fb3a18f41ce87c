/*
 * Writes a post in member forum 44 through NewPostActivity, with a title, a description and a
 * photo taken with the camera intent. The save button is enabled only after both texts are filled
 * in. After the save, the new post's ActivityDetailActivity opens, the server must hold one
 * attachment for it, and the new screen's result, handed back to the forum, makes the forum list
 * the post. The permissions and the picker's file provider are set up first, as for the prompts.
 */
package com.cyvotor.android.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signInAnn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.aprilapps.easyphotopicker.EasyImageFileProvider
import java.time.Duration

/** Writing a post in a member forum, with a photo; the new post opens and the forum reloads. */
@RunWith(RobolectricTestRunner::class)
class NewPostActivityTest : AppTest() {

    @Test
    fun aNewPostWithAPhotoIsSavedAndOpens() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.buildContentProvider(EasyImageFileProvider::class.java).create(ProviderInfo().apply {
            authority = "com.qualevio.multitenant.easyphotopicker.fileprovider"; grantUriPermissions = true })
        signInAnn()
        val forum = Robolectric.buildActivity(MemberForumActivity::class.java,
            Intent(app, MemberForumActivity::class.java).putExtra("contentId", "44")).setup().get()
        // The add-post button shows only after the forum has loaded.
        waitUntil { forum.addPostButton.visibility == View.VISIBLE }
        forum.addPostButton.performClick()
        // The forum's request is peeked, not popped, so next() can still take it. The intent is
        // kept to hand the result back at the end.
        val started = shadowOf(forum).peekNextStartedActivityForResult()
        val post = next(forum, NewPostActivity::class.java)

        val save = post.findViewById<TextView>(R.id.toolbarRightText)
        post.titleEditText.setText("Cold brew")
        // A title alone is not enough; save turns on only once the description is filled in too.
        assertFalse(save.isEnabled)
        post.descriptionEditText.setText("Coarse coffee, cold water, twelve hours.")
        assertTrue(save.isEnabled)

        post.findViewById<View>(R.id.addMediaImageView).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.textTakePhoto)!!.performClick()
        waitUntil { shadowOf(post).peekNextStartedActivityForResult()?.intent?.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // The camera's EXTRA_OUTPUT URI gets a 40 × 40 JPEG before RESULT_OK comes back.
        val camera = shadowOf(post).nextStartedActivityForResult.intent
        app.contentResolver.openOutputStream(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(post).receiveResult(camera, Activity.RESULT_OK, Intent())
        // The attachments area shows once the photo is added.
        waitUntil { post.attachmentsViewLayout.visibility == View.VISIBLE }

        save.performClick()
        // the post opens a second after its last file is up
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); post.isFinishing }
        val opened = next(post, ActivityDetailActivity::class.java)
        waitUntil { opened.titleTextView.text.toString() == "Cold brew" }
        val id = opened.intent.getStringExtra("contentId")!!
        // The server must hold exactly one attachment for the new post; 1000 is passed so that the
        // call returns all of them.
        assertEquals(1, QualeVioApi.endpoints.getActivityAttachments(id, 1000).toBlocking().first().data!!.attachments!!.size)

        assertEquals(Activity.RESULT_OK, shadowOf(post).resultCode)
        // The new-post screen's OK result goes back to the forum through the intent it was started
        // with.
        shadowOf(forum).receiveResult(started.intent, shadowOf(post).resultCode, shadowOf(post).resultIntent)
        // After that result the forum reloads, and the list must hold the new post.
        waitUntil { forum.mAdapter.getContent().any { it.title == "Cold brew" } }
    }
}
