/*
 * Lists the gallery kinds as enum constants, including an Unknown constant.
 */
package com.cyvotor.android.helper

enum class GalleryType {
    Mod_Activity, User_Activity, My_Activity, Comments, IssueTracking, Unknown
}
