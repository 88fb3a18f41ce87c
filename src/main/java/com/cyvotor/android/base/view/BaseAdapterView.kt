/*
 * Declares a mutable list of items of type T for views that are backed by an adapter.
 */
package com.cyvotor.android.base.view

import java.util.ArrayList

interface BaseAdapterView<T> {
    val content: ArrayList<T>
}
