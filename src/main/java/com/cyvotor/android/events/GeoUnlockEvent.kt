package com.cyvotor.android.events

/**
 * @param id identifier of the activity whose geo lock was lifted.
 */
class GeoUnlockEvent(val id: String)
