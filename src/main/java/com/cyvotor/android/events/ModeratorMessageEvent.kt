/*
 * Keeps the ModeratorMessageBean passed to the constructor in a mutable, non-null property.
 */
package com.cyvotor.android.events

import com.cyvotor.android.api.model.ModeratorMessageBean

class ModeratorMessageEvent(message: ModeratorMessageBean) {
	
	var moderatorMessage: ModeratorMessageBean = message
}
