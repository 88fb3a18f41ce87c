/*
 * Gives a description-block adapter its blocks, its host Activity, a shared Timer list, and hooks
 * to refresh the screen or its data.
 */
package com.cyvotor.android.activity.view

import android.app.Activity

import com.cyvotor.android.api.model.DescriptionBlock

import java.util.ArrayList
import java.util.Timer

interface DescriptionBlocksAdapterView {
    val descriptionBlocks: ArrayList<DescriptionBlock>
    val activity: Activity
    val videoSessionTimers: ArrayList<Timer>
    fun refreshActivity()
    fun notifyMyDataSetChanged()
}
