/*
 * Has no properties or constructor arguments, so its type is its only content.
 */
package com.cyvotor.android.events

class PostSwitchCommunityLoginEvent
