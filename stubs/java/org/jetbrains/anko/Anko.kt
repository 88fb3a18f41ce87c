// Stand-in for Anko (org.jetbrains.anko): the view property extensions, Menu.itemsSequence() and
// bundleOf() that the app uses.
package org.jetbrains.anko

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.Serializable

/** Reads back the colour of a plain colour background, else 0 (transparent). */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var TextView.hintTextColor: Int
    get() = currentHintTextColor
    set(value) = setHintTextColor(value)

/** Write-only: an ImageView does not keep the resource id of its drawable. */
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource cannot be read")
    set(value) = setImageResource(value)

fun Menu.itemsSequence(): Sequence<MenuItem> = (0 until size()).asSequence().map { getItem(it) }

/**
 * Each value goes in with the put method of its type (other Serializable values, arrays included,
 * through putSerializable); a type a Bundle cannot hold throws.
 */
fun bundleOf(vararg params: Pair<String, Any?>): Bundle {
    val bundle = Bundle()
    for ((key, value) in params) {
        when (value) {
            null -> bundle.putSerializable(key, null)
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Float -> bundle.putFloat(key, value)
            is Double -> bundle.putDouble(key, value)
            is String -> bundle.putString(key, value)
            is CharSequence -> bundle.putCharSequence(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> throw IllegalArgumentException("Value of type ${value.javaClass.name} for key \"$key\" cannot go in a Bundle")
        }
    }
    return bundle
}
