package com.cyvotor.android.events

/**
 * @param position index of the gallery page that left the pager.
 */
class GalleryPageDestroyedEvent(val position: Int)
