/*
 * Drives a BottomSheetBehavior attached to the bottom_sheet view. The sheet starts hidden, and
 * five buttons move it between states. Expand and Hide only change the state. Peek and Collapse
 * also overwrite the peek height, so whichever of them ran last decides it, for example 100 after
 * Peek then Collapse. A callback writes debug log lines under the tag BSB for each state change it
 * recognises, and another button shows a Snackbar over the sheet.
 */
package com.cyvotor.android.home

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.cyvotor.android.library.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar

class PersistentBottomSheetActivity : AppCompatActivity() {

    /**
     * Nullable because it is assigned only in onCreate, and every later use goes through a safe
     * call.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_persistent_bottomsheet)

        // The View with the BottomSheetBehavior
        val view: View = findViewById(R.id.bottom_sheet)
        bottomSheetBehavior = BottomSheetBehavior.from(view)
        // The behavior only accepts the hidden state once it is hideable, so this must come before
        // the next line. That is what lets the sheet start off-screen.
        bottomSheetBehavior?.setHideable(true)
        bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)

        // Callback on changes
        bottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            // Left empty, so slide offsets are ignored and only discrete state changes are
            // observed.
            override fun onSlide(p0: View, p1: Float) {
            }

            override fun onStateChanged(p0: View, newState: Int) {
                // Five states have branches here, and each writes one or more debug lines. Any
                // other state value matches no branch and logs nothing.
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        Log.d("BSB","expanded")
                        Log.d("BSB","hidden")
                        Log.d("BSB","dragging")
                    }
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        Log.d("BSB","hidden")
                        Log.d("BSB","dragging")
                    }
                    BottomSheetBehavior.STATE_SETTLING -> {
                        Log.d("BSB","settling")
                        Log.d("BSB","expanded")
                        Log.d("BSB","hidden")
                        Log.d("BSB","dragging")
                    }
                    BottomSheetBehavior.STATE_DRAGGING -> {
                        Log.d("BSB","dragging")
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        Log.d("BSB","collapsed")
                        Log.d("BSB","settling")
                        Log.d("BSB","expanded")
                        Log.d("BSB","hidden")
                        Log.d("BSB","dragging")
                    }
                }
            }
        })

        // Expanded
        var buttonExpand: Button = findViewById(R.id.button_expand) as Button
        buttonExpand.setOnClickListener {
            bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
        }

        // Hidden
        var buttonHide: Button = findViewById(R.id.button_hide) as Button
        buttonHide.setOnClickListener {
            bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
        }

        // Expanded, with a peek height of 150
        var buttonPeek: Button = findViewById(R.id.button_peek) as Button
        buttonPeek.setOnClickListener {
            // setPeekHeight takes raw pixels, not dp, so the visible strip differs with screen
            // density. The height applies to the collapsed state, so here it takes effect only
            // when the sheet is next collapsed.
            bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
            bottomSheetBehavior?.setPeekHeight(150)
        }

        // A small open
        var buttonCollapse: Button = findViewById(R.id.button_collapse) as Button
        buttonCollapse.setOnClickListener {
            // The state is set before the new peek height, so the sheet collapses and then uses a
            // 100-pixel peek.
            bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
            bottomSheetBehavior?.setPeekHeight(100)
        }

        var buttonTelegram: Button = findViewById(R.id.button_telegram) as Button
        buttonTelegram.setOnClickListener {
            // The Snackbar is anchored to the sheet view, and Snackbar.make looks up the hierarchy
            // from that view for a parent to show in.
            Snackbar.make(view,"You clicked the Telegram Button !",Snackbar.LENGTH_LONG).show()
        }

    }
}
