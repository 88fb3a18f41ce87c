/*
 * Tests the collage editor end to end and on its own. From the detail screen's comment media
 * dialog, the member opens the editor, fills two of its four cells with one-colour photos and
 * saves. The saved picture becomes the comment's only attachment, with each colour where its cell
 * was. The second test checks two things: leaving without saving writes nothing, and a file name
 * that reaches outside the cache is refused. The cell helpers assume the editor's first fragment
 * holds two rows of two cells.
 */
package com.cyvotor.android.collage

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.cyvotor.android.activity.ActivityDetailActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CollageEditorContainerActivityTest : AppTest() {
    @Test
    fun memberArrangesPhotosIntoACollageThatIsAttachedToTheComment() {
        shadowOf(signInAnn()).nextStartedActivity // Home, which this test leaves out
        val detail = Robolectric.buildActivity(ActivityDetailActivity::class.java,
            Intent().putExtra("contentId", "101").putExtra("isModContent", true)).setup().get()
        // The add-media button being both shown and enabled is taken as the detail screen being
        // ready.
        waitUntil { detail.findViewById<View>(R.id.addMediaImageView).let { it.isShown && it.isEnabled } }
        shadowOf(detail.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        detail.findViewById<View>(R.id.addMediaImageView).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.collagePhoto).performClick()

        // next returns the editor activity the detail screen started.
        val editor = next(detail, CollageEditorContainerActivity::class.java)
        val cells = cells(editor)
        pick(editor, cells[0], Color.RED)
        pick(editor, cells[3], Color.BLUE)
        editor.findViewById<View>(R.id.toolbarRightText).performClick()
        // Robolectric does not pass results between separately built activities, so the editor's
        // result code and intent are handed to the detail screen by hand.
        shadowOf(detail).receiveResult(shadowOf(detail).nextStartedActivityForResult.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)

        assertTrue(detail.findViewById<View>(R.id.attachmentsViewLayout).isShown)
        // single() fails unless the collage is the only pending attachment.
        val collage = detail.commentsPresenter.mAttachmentPresenter.attachments.single()
        val picture = collage.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Samples the centre pixel of each cell in the saved picture, using grid coordinates as
        // picture coordinates. Cells 0 and 3 (top-left, bottom-right) carry red and blue; the two
        // empty cells come out neither.
        assertEquals(listOf("red", "grey", "grey", "blue"), cells.map { name(picture.getPixel(centreX(it), centreY(it))) })
    }

    @Test
    fun theEditorWritesACollageOnlyOnSaveAndOnlyIntoTheCache() {
        // fileName is the output name the editor saves under in the cache.
        val left = Robolectric.buildActivity(CollageEditorContainerActivity::class.java, Intent().putExtra("fileName", "left.jpg")).setup().get()
        pick(left, cells(left)[0], Color.RED)
        // Back without saving has to finish with RESULT_CANCELED and leave no file in the cache.
        left.onBackPressed()
        assertTrue(left.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).resultCode)
        assertFalse(File(left.cacheDir, "left.jpg").exists())

        // "../outside.jpg" resolves to the cache's parent directory. Saving with it must neither
        // finish the editor nor create the file there.
        val outside = Robolectric.buildActivity(CollageEditorContainerActivity::class.java, Intent().putExtra("fileName", "../outside.jpg")).setup().get()
        outside.findViewById<View>(R.id.toolbarRightText).performClick()
        assertFalse(outside.isFinishing)
        assertFalse(File(outside.cacheDir.parentFile, "outside.jpg").exists())
    }

    private fun cells(editor: CollageEditorContainerActivity): List<View> {
        val grid = editor.supportFragmentManager.fragments[0].requireView() as ViewGroup
        // Row-major order, index = row × 2 + column, so 0 is top-left and 3 is bottom-right.
        return (0..1).flatMap { row -> (0..1).map { (grid.getChildAt(row) as ViewGroup).getChildAt(it) } }
    }

    /** The member taps [cell] and picks a one-colour photo for it. */
    private fun pick(editor: Activity, cell: View, color: Int) {
        // Named by the colour int, so each colour gets its own file in the cache.
        val photo = File(editor.cacheDir, "photo$color.png")
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Keeps the placeholder drawable, so the wait below can tell a replaced image from the
        // hint still showing.
        val hint = (cell as ImageView).drawable
        cell.performClick()
        // Answers the picker the tap started with the file URI, as a member's choice would.
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitUntil { cell.drawable != null && cell.drawable !== hint }
    }

    /**
     * Cells sit inside row layouts, so the centre is row offset + cell offset + half the size; a
     * row at 0 with a 200-wide cell at 200 gives x = 300.
     */
    private fun centreX(cell: View) = (cell.parent as View).left + cell.left + cell.width / 2
    private fun centreY(cell: View) = (cell.parent as View).top + cell.top + cell.height / 2

    /**
     * Thresholds allow for colour drift from encoding: over 200 in one channel and under 50 in the
     * other names that colour. Anything else, empty cells included, is grey.
     */
    private fun name(pixel: Int) = when {
        Color.red(pixel) > 200 && Color.blue(pixel) < 50 -> "red"
        Color.blue(pixel) > 200 && Color.red(pixel) < 50 -> "blue"
        else -> "grey"
    }
}
