/*
 * Contract a screen implements to expose its activity, an optional sectioned list adapter, and
 * title text and color setters.
 */
package com.cyvotor.android.more.view

import android.app.Activity

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

interface MoreView {
    val fragmentActivity: Activity
    fun getSectionsAdapter(): SectionedRecyclerViewAdapter?
    fun setTextTitle(text: String)
    fun setTextColor(color: Int)
}
