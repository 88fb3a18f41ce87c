/*
 * Builds a two by two photo grid in code, fills a cell from the system content picker when it is
 * tapped, and renders the grid into a bitmap on request. pickingCell records which cell launched
 * the picker, so the result callback knows where to load the chosen image. filledCells records
 * which cells hold a picked photo, so save() blanks only the others while it draws.
 */
package com.cyvotor.android.collage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.cyvotor.android.FCApp
import com.cyvotor.android.library.R

/**
 * The collage editor: a two by two grid of cells. Tapping a cell picks a photo for it, and save()
 * draws the grid, with the picked photos, into one bitmap.
 */
class EditorFragment : Fragment() {

    private var collageView: LinearLayout? = null
    private val cells = ArrayList<ImageView>()
    private val filledCells = HashSet<ImageView>()
    private var pickingCell: ImageView? = null

    /**
     * Registered as the fragment is constructed, as the Activity Result API requires before
     * creation. A cancelled pick gives a null uri, which leaves the cell and filledCells
     * unchanged.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val cell = pickingCell
        if (uri != null && cell != null) {
            Glide.with(this).load(uri).centerCrop().into(cell)
            filledCells.add(cell)
        }
    }

    /**
     * Injection happens on attach, before onCreateView builds the grid.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (requireActivity().application as FCApp).component.editorComponent().create().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val collage = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        // Clearing first means that a recreated view holds just its own four cells rather than
        // piling onto the old ones.
        cells.clear()
        for (row in 0 until 2) {
            val rowLayout = LinearLayout(inflater.context)
            for (column in 0 until 2) {
                val cell = ImageView(inflater.context).apply {
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    setBackgroundColor(Color.LTGRAY)
                    setImageResource(R.drawable.ic_tap_to_add_photo)
                    setOnClickListener { view ->
                        pickingCell = view as ImageView
                        pickPhoto.launch("image/*")
                    }
                }
                // This is a 2 dp margin converted to whole pixels; at density 3.0 it becomes 6 px
                // on each side.
                val margin = (2 * inflater.context.resources.displayMetrics.density).toInt()
                // A width of zero with weight 1 gives each of the two cells in a row an equal
                // share of the width.
                rowLayout.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { setMargins(margin, margin, margin, margin) })
                cells.add(cell)
            }
            // A height of zero with weight 1 splits the collage's height evenly between the two
            // rows.
            collage.addView(rowLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        collageView = collage
        return collage
    }

    /**
     * The collage as drawn on screen, on white, with the "tap to add" hint left out of empty
     * cells. Null before the grid has been laid out.
     */
    fun save(): Bitmap? {
        val view = collageView ?: return null
        // Before layout the size is zero, and createBitmap throws on a zero dimension, so the
        // method returns null instead.
        if (view.width == 0 || view.height == 0) return null
        val emptyCells = cells.filter { it !in filledCells }
        // The hint is removed from empty cells only for the draw and is restored right after it,
        // so the screen looks unchanged afterwards.
        emptyCells.forEach { it.setImageDrawable(null) }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The white fill goes down first, so the margins and any transparent areas come out white
        // rather than transparent.
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        emptyCells.forEach { it.setImageResource(R.drawable.ic_tap_to_add_photo) }
        return bitmap
    }

    /**
     * Back leaves the editor without a collage.
     */
    fun onBackPressed() {
        activity?.finish()
    }
}
