/*
 * Sort directions, named with the lowercase constants asc and desc.
 */
package com.cyvotor.android.api.model

enum class SortType {
    asc, desc
}
