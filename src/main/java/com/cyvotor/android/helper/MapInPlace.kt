/*
 * Overwrites in place each element whose mutator result differs from it.
 */
package com.cyvotor.android.helper

inline fun <T> ArrayList<T>.mapInPlace(mutator: (T) -> T) {
    this.forEachIndexed { i, value ->
        if (mutator(value) != value) {
            this[i] = mutator(value)
        }
    }
}
