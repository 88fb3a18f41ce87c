/*
 * Lists the statuses an available date-time entry can take, from open through session outcomes and
 * room states.
 */
package com.cyvotor.android.api.model

enum class AvailableDateTimeStatus {
    AVAILABLE, COMPLETED,
    SCHEDULED, SESSION_IN_PROGRESS, ON_DECK, CANCELLED, MOD_NO_SHOW, USER_NO_SHOW,
    ROOM_LOCKED, ROOM_CLOSED, MOD_DISCONNECTED
}
