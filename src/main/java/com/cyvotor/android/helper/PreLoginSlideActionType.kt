/*
 * Declares three enum constants, Get_Started, SKIP and CONTINE, with no state.
 */
package com.cyvotor.android.helper

enum class PreLoginSlideActionType {
    Get_Started,
    SKIP,
    CONTINE
}
