package com.cyvotor.android.helper

/**
 * SortType enum used for the Member_Forum sort
 */
enum class SortType { Member_Forum }
