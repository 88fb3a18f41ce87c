package com.cyvotor.android.events

import com.cyvotor.android.api.model.Author

/**
 * Event launched when the user updates their [Author] info.
 * @param user updated object, or null if omitted.
 */
class ProfileInfoUpdated(var user: Author? = null)
