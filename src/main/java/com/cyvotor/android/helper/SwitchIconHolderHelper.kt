/*
 * Maps a community name to a holder carrying a display name and an app icon drawable.
 * getSwitchIconHolderFromCommunity trims the input and tests it against a first set of names in a
 * when. Any non-null name it does not recognize goes to the private fallback, which tests a second
 * set in an if/else chain. Both parts use exact, case-sensitive matches, create a fresh
 * ContainerAppHelper.SwitchIconHolder for a hit, and yield null for null or unknown names. No
 * state is kept between calls.
 */
package com.cyvotor.android.helper

import com.cyvotor.android.library.R

/**
 * helper class for switch icon holder
 */
class SwitchIconHolderHelper {
    companion object {
        /**
         * Accepts a nullable name and returns either a holder for a recognized community or null,
         * so callers must handle null for both missing and unrecognized names.
         */
        fun getSwitchIconHolderFromCommunity(community: String?): ContainerAppHelper.SwitchIconHolder? {
            // A null name returns null directly without reaching the fallback lookup.
            return if (community != null) {

                // Names not matched here go to getSwitchIconHolderFromOtherCommunity, whose result
                // is returned unchanged.
                when {
                    // Matching trims leading and trailing whitespace and then compares
                    // case-sensitively. A name with a trailing space or newline still matches, but
                    // one differing only in letter case does not.
                    community.trim().equals("Emu") -> {
                        // apply sets both fields on a fresh holder and returns it, making the
                        // holder the value of the when and so of the function; no instance is
                        // shared between calls.
                        ContainerAppHelper.SwitchIconHolder().apply {
                            // The stored name is the literal, not the input, so whitespace trimmed
                            // from the input is not kept in the holder.
                            name = "Emu"
                            // Drawable ids come from the library module's R class, so a branch can
                            // only name a drawable that exists there or the file will not compile.
                            appIconRes = R.drawable.launch_icon
                        }
                    }

                    // Each test is full-string equality against a distinct literal, so at most one
                    // branch matches and reordering branches does not change the result.
                    community.trim().equals("Travelers Explore") -> {
                        ContainerAppHelper.SwitchIconHolder().apply {
                            name = "Travelers Explore"
                            appIconRes = R.drawable.icon_travelers
                        }
                    }

                    // Only the name and drawable are set; any other SwitchIconHolder fields keep
                    // whatever the constructor gives them.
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

                    // This literal uses U+2019, the right single quotation mark. Input typed with
                    // a plain ASCII apostrophe does not equal it and falls through to the
                    // fallback, which has no entry for it either, giving null.
                    community.trim().equals("Driver\u2019s Seat") -> {
                        ContainerAppHelper.SwitchIconHolder().apply {
                            name = "Driver\u2019s Seat"
                            appIconRes = R.drawable.icon_cars
                        }
                    }

                    // Every branch of this when builds the holder with apply, while the fallback
                    // assigns fields one by one; both produce the same two fields.
                    community.trim().equals("Connected Life") -> {
                        ContainerAppHelper.SwitchIconHolder().apply {
                            name = "Connected Life"
                            appIconRes = R.drawable.icon_conntected_life
                        }
                    }

                    else -> getSwitchIconHolderFromOtherCommunity(community)
                }

            } else {
                null
            }
        }

        /**
         * Second half of the lookup, reached from the else branch above. A new name added here or
         * in the when gives the same outcome, since every unmatched non-null name arrives here.
         */
        private fun getSwitchIconHolderFromOtherCommunity(community: String?): ContainerAppHelper.SwitchIconHolder? {

            // Repeats the null rule of the caller, so a null name gives null here as well.
            if (community == null) {
                return null
            }

            // Remains null when no branch below matches, and that null is what
            // getSwitchIconHolderFromCommunity returns for an unknown or empty name.
            var switchIconHolder: ContainerAppHelper.SwitchIconHolder? = null

            // == on Strings is the same case-sensitive content comparison as equals in the when
            // above, applied to the trimmed input. This literal again uses the U+2019 character.
            if (community.trim() == "Ginny\u2019s Circle") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                // After the assignment the compiler smart-casts the local to non-null, which is
                // why the fields are set without safe calls.
                switchIconHolder.name = "Ginny\u2019s Circle"
                switchIconHolder.appIconRes = R.drawable.icon_ginnys
            } else if (community.trim() == "RB Forge") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "RB Forge"
                switchIconHolder.appIconRes = R.drawable.icon_rb_forge
            } else if (community.trim() == "The Compass") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "The Compass"
                switchIconHolder.appIconRes = R.drawable.icon_compass
            } else if (community.trim() == "NetApp Insights to Action") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "NetApp Insights to Action"
                switchIconHolder.appIconRes = R.drawable.icon_insights_to_action
            } else if (community.trim() == "SVB Brain Trust") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "SVB Brain Trust"
                switchIconHolder.appIconRes = R.drawable.icon_svb
            } else if (community.trim() == "FC LaunchPad") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "FC LaunchPad"
                switchIconHolder.appIconRes = R.drawable.icon_launch_pad
            } else if (community.trim() == "Bullseye Insiders") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Bullseye Insiders"
                switchIconHolder.appIconRes = R.drawable.icon_target
            } else if (community.trim() == "Healthfirst Member Community") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Healthfirst Member Community"
                switchIconHolder.appIconRes = R.drawable.icon_health_first
            } else if (community.trim() == "The Insiders Network") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "The Insiders Network"
                switchIconHolder.appIconRes = R.drawable.icon_facebook_sharing
            } else if (community.trim() == "TMBI") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "TMBI"
                switchIconHolder.appIconRes = R.drawable.icon_tmbi
            } else if (community.trim() == "Video Insiders") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Video Insiders"
                switchIconHolder.appIconRes = R.drawable.icon_fb_video_insiders
            } else if (community.trim() == "Gold Key Club") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Gold Key Club"
                switchIconHolder.appIconRes = R.drawable.icon_aukey
            } else if (community.trim() == "Community Insights Forum") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Community Insights Forum"
                switchIconHolder.appIconRes = R.drawable.icon_usaa
            } else if (community.trim() == "The 'Ohana Circle") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "The 'Ohana Circle"
                switchIconHolder.appIconRes = R.drawable.icon_ohana
            } else if (community.trim() == "IDG Tech Talk") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "IDG Tech Talk"
                switchIconHolder.appIconRes = R.drawable.icon_idg
            } else if (community.trim() == "CareFirst Research Roundtable") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "CareFirst Research Roundtable"
                switchIconHolder.appIconRes = R.drawable.icon_researchroundtable
            } else if (community.trim() == "The CheeseBoard Community") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "The CheeseBoard Community"
                switchIconHolder.appIconRes = R.drawable.icon_cheese_board
            } else if (community.trim() == "The CheeseBoard Community Q") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                // Only the stored name tells the two shared-icon communities apart.
                switchIconHolder.name = "The CheeseBoard Community Q"
                switchIconHolder.appIconRes = R.drawable.icon_cheese_board
            } else if (community.trim() == "FC Connect") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "FC Connect"
                switchIconHolder.appIconRes = R.drawable.icon_fc_connect
            } else if (community.trim() == "Consumer Council") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Consumer Council"
                switchIconHolder.appIconRes = R.drawable.icon_clorox
            } else if (community.trim() == "The Fan Lab") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "The Fan Lab"
                switchIconHolder.appIconRes = R.drawable.icon_fab
            } else if (community.trim() == "MassMutual Insights Community") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "MassMutual Insights Community"
                switchIconHolder.appIconRes = R.drawable.icon_massmutual
            } else if (community.trim() == "Apps Community Insights") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Apps Community Insights"
                switchIconHolder.appIconRes = R.drawable.icon_google_advisory_council
            } else if (community.trim() == "Panasonic Community") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Panasonic Community"
                switchIconHolder.appIconRes = R.drawable.icon_panasonic
            } else if (community.trim() == "Diagnostics Professional Forum") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Diagnostics Professional Forum"
                switchIconHolder.appIconRes = R.drawable.icon_sekisui
            } else if (community.trim() == "Insights Lab for Alexa") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Insights Lab for Alexa"
                switchIconHolder.appIconRes = R.drawable.icon_amazon_alexa
            } else if (community.trim() == "Beverage Insiders") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Beverage Insiders"
                switchIconHolder.appIconRes = R.drawable.icon_beverage_insiders
            } else if (community.trim() == "Gymshark Insiders") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Gymshark Insiders"
                switchIconHolder.appIconRes = R.drawable.icon_gymshark
            } else if (community.trim() == "The Kitchen Table") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "The Kitchen Table"
                switchIconHolder.appIconRes = R.drawable.icon_kitchen_table
            } else if (community.trim() == "Cleveland Clinic Patient Perspectives") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Cleveland Clinic Patient Perspectives"
                switchIconHolder.appIconRes = R.drawable.icon_cleveland
            } else if (community.trim() == "Living Well Lounge") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Living Well Lounge"
                switchIconHolder.appIconRes = R.drawable.icon_living_well_lounge
            } else if (community.trim() == "Ro Inner Circle") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Ro Inner Circle"
                switchIconHolder.appIconRes = R.drawable.icon_ro_inner_circle
            } else if (community.trim() == "Philips Hue Beta Community") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Philips Hue Beta Community"
                switchIconHolder.appIconRes = R.drawable.icon_philips
            } else if (community.trim() == "Our Financial Voices") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "Our Financial Voices"
                switchIconHolder.appIconRes = R.drawable.icon_363
            } else if (community.trim() == "UNC Health Hive") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "UNC Health Hive"
                switchIconHolder.appIconRes = R.drawable.icon_364
            } else if (community.trim() == "PetTalk") {
                switchIconHolder = ContainerAppHelper.SwitchIconHolder()
                switchIconHolder.name = "PetTalk"
                switchIconHolder.appIconRes = R.drawable.icon_375
            }
            // Returns the one holder built by the matching branch, or null if none matched.
            return switchIconHolder
        }
    }
}
