package com.cyvotor.android.helper

import com.cyvotor.android.library.R

/**
 * helper class for switch icon holder
 */
class SwitchIconHolderHelper {
    companion object {
        /**
         * Maps a community name, trimmed and compared case-sensitively, to its display name and
         * app icon; a null community gives null.
         */
        fun getSwitchIconHolderFromCommunity(community: String?): ContainerAppHelper.SwitchIconHolder? {
            return if (community != null) {

                // Names not matched here go to SwitchIconHolderHelper1, whose result is returned
                // unchanged.
                when {
                    community.trim().equals("Emu") -> {
                        // A new holder is built on every call, so changing it does not affect
                        // later lookups.
                        ContainerAppHelper.SwitchIconHolder().apply {
                            name = "Emu"
                            appIconRes = R.drawable.launch_icon
                        }
                    }

                    community.trim().equals("Travelers Explore") -> {
                        ContainerAppHelper.SwitchIconHolder().apply {
                            name = "Travelers Explore"
                            appIconRes = R.drawable.icon_travelers
                        }
                    }

                    community.trim().equals("Carhartt Crew") -> {
                        ContainerAppHelper.SwitchIconHolder().apply {
                            name = "Carhartt Crew"
                            appIconRes = R.drawable.icon_carhartt
                        }
                    }

                    community.trim().equals("Hulu Brain Trust") -> {
                        ContainerAppHelper.SwitchIconHolder().apply {
                            name = "Hulu Brain Trust"
                            appIconRes = R.drawable.icon_hulu
                        }
                    }

                    community.trim().equals("My Voice") -> {
                        ContainerAppHelper.SwitchIconHolder().apply {
                            name = "My Voice"
                            appIconRes = R.drawable.icon_my_voice
                        }
                    }

                    community.trim().equals("Bosch Pro Insiders") -> {
                        ContainerAppHelper.SwitchIconHolder().apply {
                            name = "Bosch Pro Insiders"
                            appIconRes = R.drawable.icon_bosch
                        }
                    }

                    // Matches only the typographic apostrophe U+2019; a name with a plain
                    // apostrophe goes to the fallback.
                    community.trim().equals("Driver\u2019s Seat") -> {
                        ContainerAppHelper.SwitchIconHolder().apply {
                            name = "Driver\u2019s Seat"
                            appIconRes = R.drawable.icon_cars
                        }
                    }

                    community.trim().equals("Connected Life") -> {
                        ContainerAppHelper.SwitchIconHolder().apply {
                            name = "Connected Life"
                            appIconRes = R.drawable.icon_conntected_life
                        }
                    }

                    else -> SwitchIconHolderHelper1.getSwitchIconHolderFromCommunity(community)
                }

            } else {
                null
            }
        }
    }
}
