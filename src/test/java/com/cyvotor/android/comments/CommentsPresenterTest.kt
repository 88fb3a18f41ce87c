/*
 * Covers the inline comment thread on the activity detail screen for activity 101: nested replies,
 * posting, replying, editing, deleting, liking, flagging, private comments, camera and picker
 * attachments, and sorting. Tests drive the screen's own views and dialogs, then poll the screen's
 * comment list and confirm each change on the server through serverComments. Helpers depend on
 * dialog order. option opens a comment's menu, clicks the item whose label matches a string
 * resource, and returns a newer dialog only if one appeared. row lays the recycler out by hand, so
 * a holder exists for the comment it looks up.
 */
package com.cyvotor.android.comments

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.comments.adapter.CommentsAdapter
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.signInAnn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.fakes.FakeMediaProvider
import pl.aprilapps.easyphotopicker.EasyImageFileProvider
import java.io.File

/** The comment thread under an activity (the detail screen's inline comments). */
@RunWith(RobolectricTestRunner::class)
class CommentsPresenterTest : AppTest() {

    /**
     * Content 101's thread starts with comments 502 and 501 at the top level.
     */
    private fun open(contentId: String = "101"): ActivityDetailActivity {
        signInAnn()
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity::class.java)
            .putExtra("contentId", contentId).putExtra("isModContent", true)
        val screen = Robolectric.buildActivity(ActivityDetailActivity::class.java, intent).setup().get()
        // the thread's own load, which the comments presenter starts as the activity shows, has come too
        waitUntil { screen.scrollView.visibility == View.VISIBLE && screen.getCommentsAdapter()!!.itemCount > 0 && !screen.commentsPresenter.loading }
        return screen
    }

    /**
     * Reads offset 0 with a page of 50 from the server, independent of the screen; that covers the
     * few comments these tests add.
     */
    private fun serverComments(contentId: String = "101") =
        QualeVioApi.endpoints.getContentComments(contentId, 0, 50).toBlocking().first().data!!.comments!!

    /** The row of the comment with [id] in the inline list. */
    private fun row(screen: ActivityDetailActivity, id: Int): CommentsAdapter.ViewHolder {
        // The id has to be in the top-level list. Otherwise indexOfFirst gives −1, no holder is
        // found, and the cast throws.
        val position = screen.getComments().indexOfFirst { it.id == id }
        // Measures and lays out on every call, because the list may have changed since the last
        // lookup.
        screen.mCommentsRecyclerView.measure(0, 0)
        screen.mCommentsRecyclerView.layout(0, 0, 1000, 5000)
        return screen.mCommentsRecyclerView.findViewHolderForAdapterPosition(position) as CommentsAdapter.ViewHolder
    }

    private fun send(screen: ActivityDetailActivity, text: String) {
        screen.editTextMessage.setText(text)
        screen.postButton.performClick()
    }

    /** Picks [option] in a comment's options menu; returns the dialog it then asks in, if any. */
    private fun option(screen: ActivityDetailActivity, id: Int, option: Int): AlertDialog? {
        row(screen, id).dotsImageView.performClick()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        val label = screen.getString(option)
        // Items are matched by label, not position, so the index follows whichever options the
        // menu offers for this comment.
        val index = (0 until menu.listView.adapter.count).first { menu.listView.adapter.getItem(it) == label }
        shadowOf(menu.listView).performItemClick(index)
        // Idles the main looper so a dialog the item opens has been shown before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // Null when the item needs no further dialog, as with edit, which fills the message box
        // instead.
        return (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== menu }
    }

    /**
     * Depth-first search of the view tree for the first EditText; null if there is none.
     */
    private fun editTextIn(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editTextIn(group.getChildAt(it)) } }

    @Test
    fun theThreadListsRepliesUnderTheirCommentsAndTakesNewCommentsAndReplies() {
        val screen = open()
        assertEquals(listOf(502, 501), screen.getComments().map { it.id })
        // 503 is nested under 501 as its reply rather than listed at the top level.
        assertEquals(listOf(503), screen.getComments()[1].subComments.map { it.id })

        send(screen, "Day two: it doubled.")
        waitUntil { screen.getComments().size == 3 }
        assertEquals("Day two: it doubled.", screen.getComments()[0].message)
        // Newest comes first, and the message box is cleared after a send.
        assertEquals("", screen.editTextMessage.text.toString())

        row(screen, 502).replyTextView.performClick()
        waitUntil { screen.replyingToCommentLayout.visibility == View.VISIBLE }
        // Reply prefills a mention of 502's author followed by a space.
        assertEquals("@bob ", screen.editTextMessage.text.toString())
        send(screen, "@bob Try less water next time.")
        waitUntil { screen.getComments().first { it.id == 502 }.subComments.size == 1 }
        // The server stores the reply with 502 as its parent.
        assertEquals(502, serverComments().first { it.message == "@bob Try less water next time." }.parentId)
    }

    @Test
    fun anOwnCommentIsEditedAndDeleted() {
        val screen = open()
        // Edit opens no dialog. It loads the comment's text into the box, and the next send
        // updates 501 instead of posting a new comment.
        option(screen, 501, R.string.edit)
        waitUntil { screen.editTextMessage.text.toString() == "I used a rye starter and it rose in six hours." }
        send(screen, "I used a rye starter; it rose in five hours.")
        waitUntil { screen.getComments().first { it.id == 501 }.message == "I used a rye starter; it rose in five hours." }

        // Delete asks for confirmation, and the positive button confirms it.
        option(screen, 501, R.string.delete_comment)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { screen.getComments().none { it.id == 501 } }
        assertTrue(serverComments().none { it.id == 501 })
    }

    @Test
    fun anotherMembersCommentIsLikedAndFlagged() {
        val screen = open()
        val liked = row(screen, 502) // the row that was tapped shows the count the server answered
        liked.loveTextView.performClick()
        // After one like, the tapped row's label reads 1.
        waitUntil { liked.loveTextView.text.toString() == "1" }

        val why = option(screen, 502, R.string.flag_comment)!!
        // The reason field is found by searching the dialog's window rather than by id.
        editTextIn(why.window!!.decorView)!!.setText("Off topic")
        why.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A fresh row lookup is used, since the list may have rebound after flagging.
        waitUntil { row(screen, 502).flagTextView.visibility == View.VISIBLE }
        assertTrue(serverComments().first { it.id == 502 }.isFlagged)
    }

    @Test
    fun theLockMakesTheNextCommentPrivate() {
        val screen = open()
        assertEquals(View.VISIBLE, screen.lockImageView.visibility)
        screen.lockImageView.performClick()
        // Tapping the lock shows the private-comments toast and applies to the next comment sent.
        assertEquals(screen.getString(R.string.private_comments_enabled), ShadowToast.getTextOfLatestToast())
        send(screen, "Only for the moderators: my oven runs hot.")
        waitUntil { screen.getComments().size == 3 }
        // The newest comment, at index 0, has to come back marked private.
        assertTrue(screen.getComments()[0].isPrivateComment)
    }

    @Test
    fun aPhotoFromTheCameraGoesWithTheComment() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Same provider registration as the files-grid camera test, so the capture output URI
        // resolves to a file.
        Robolectric.buildContentProvider(EasyImageFileProvider::class.java).create(ProviderInfo().apply {
            authority = "com.qualevio.multitenant.easyphotopicker.fileprovider"; grantUriPermissions = true })
        val screen = open()
        screen.addMediaImageView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.textTakePhoto)!!.performClick()
        waitUntil { shadowOf(screen).peekNextStartedActivityForResult()?.intent?.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val camera = shadowOf(screen).nextStartedActivityForResult.intent
        // Plays the camera: a blank 40×40 JPEG is written to the URI the screen asked for.
        app.contentResolver.openOutputStream(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, Intent())
        // The attachments strip shows once the photo is pending, before anything is sent.
        waitUntil { screen.attachmentsViewLayout.visibility == View.VISIBLE }

        send(screen, "My crumb shot.")
        // Waits for both the third comment and its single attachment, since the list can update
        // before the attachment does.
        waitUntil { screen.getComments().size == 3 && screen.getComments()[0].attachments?.size == 1 }
        assertEquals(1, serverComments().first { it.message == "My crumb shot." }.attachments!!.size)
    }

    @Test
    fun aVideoFromThePickerGoesWithTheCommentThroughTheBucket() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // The fake media store serves the video row, and 3000 bytes are written at its DATA path
        // for the picker to return.
        Robolectric.buildContentProvider(FakeMediaProvider::class.java).create(MediaStore.AUTHORITY)
        val video = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "proof.mp4"); put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4") })!!
        app.contentResolver.query(video, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use {
            it.moveToFirst()
            File(it.getString(0)).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(3000) { i -> i.toByte() })
        }
        val screen = open()
        screen.addMediaImageView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.textPickPhoto)!!.performClick()
        waitUntil { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(video))
        waitUntil { screen.attachmentsViewLayout.visibility == View.VISIBLE }

        send(screen, "Watch it rise.")
        // firstOrNull keeps the poll going while the list does not yet hold the new comment.
        waitUntil { screen.getComments().firstOrNull { it.message == "Watch it rise." }?.attachments?.size == 1 }
        assertEquals("VIDEO", serverComments().first { it.message == "Watch it rise." }.attachments!![0].type.toString())
    }

    @Test
    fun sortingReloadsTheThreadFromItsFirstPage() {
        val screen = open()
        // The sort button opens a list dialog; the third entry is picked.
        screen.findViewById<View>(R.id.sortButton).performClick()
        val sort = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(sort.listView).performItemClick(2)
        // The reload counts as finished once the comments progress bar hides. Afterwards the first
        // page again holds 502 before 501.
        waitUntil { screen.commentsProgressBar.visibility == View.GONE }
        assertEquals(listOf(502, 501), screen.getComments().map { it.id })
    }
}
