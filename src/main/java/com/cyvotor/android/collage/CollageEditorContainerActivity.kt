/*
 * Hosts an EditorFragment under a toolbar. When the toolbar's right text is tapped, the fragment's
 * saved bitmap is written as a JPEG into the app's cache directory and the activity finishes with
 * RESULT_OK. The file name comes from saved state or from the launch extras, and defaults to
 * file_collage.jpg.
 */
package com.cyvotor.android.collage

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.cyvotor.android.library.R

import java.io.File
import java.io.FileOutputStream

class CollageEditorContainerActivity : AppCompatActivity() {

    private var fragment: EditorFragment? = null

    private var toolbarRightText: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_container_with_toolbar)

        toolbarRightText = findViewById(R.id.toolbarRightText)
        toolbarRightText?.setOnClickListener {
            val bitmap = fragment?.save()

            val path = cacheDir.path

            // Saved state takes precedence over the launching intent's extras
            val filename = (savedInstanceState ?: intent.extras)?.getString("fileName")
                    ?: "file_collage.jpg"

            // Both paths are canonicalized and the target must sit strictly inside the cache
            // directory, so a name like ../x or an absolute path is rejected. On rejection the tap
            // does nothing and the activity stays open.
            val baseDir = File(path).canonicalFile
            val file = File(baseDir, filename).canonicalFile
            if (!file.path.startsWith(baseDir.path + File.separator)) {
                return@setOnClickListener
            }

            val out = FileOutputStream(file)
            // JPEG quality 85 on the 0 to 100 scale.
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.flush()
            out.close()

            setResult(Activity.RESULT_OK)

            finish()
        }

        // After recreation the fragment manager restores the fragment itself, so only the
        // reference is fetched again. Adding a new one here would stack a duplicate.
        if (savedInstanceState != null) {
            fragment = supportFragmentManager.findFragmentById(R.id.fragment) as? EditorFragment
        } else supportFragmentManager.beginTransaction().apply {
            fragment = EditorFragment()
            replace(R.id.fragment, fragment as Fragment)
            addToBackStack(null)
            val bundle = Bundle()
            fragment?.arguments = bundle
            commit()
        }
    }


    /**
     * Back presses are only forwarded to the fragment. Because super is not called, back never
     * finishes the activity here.
     */
    override fun onBackPressed() {
        fragment?.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
