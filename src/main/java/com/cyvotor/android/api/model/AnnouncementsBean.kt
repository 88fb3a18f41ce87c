/*
 * Wraps the announcements list; it is null, not empty, until set.
 */
package com.cyvotor.android.api.model

class AnnouncementsBean {
    var announcements: ArrayList<Content>? = null
}
