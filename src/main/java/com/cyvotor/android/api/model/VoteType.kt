/*
 * Two vote directions; DOWN is declared first, so its ordinal is zero.
 */
package com.cyvotor.android.api.model

enum class VoteType {
    DOWN,
    UP
}
