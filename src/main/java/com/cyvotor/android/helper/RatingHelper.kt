package com.cyvotor.android.helper

class RatingHelper {

    companion object {


        /**
         * @param value: rating value (1..5); negative values are returned as they are
         * @return the percentage of the rating, at least 10 for a value of 0
         */
        fun getPercentageFromRatingValue(value: Int): Int {
            if (value < 0) {
                return value
            }

            // E.g. 3 gives 60 and 6 gives 120; there is no upper clamp.
            val percentage = value * 100 / 5
            // 0 maps to 10.
            return if (percentage == 0) 10 else percentage
        }

        /**
         * @return: rating (0..5) from a seekbar value (0..100);
         *          negative values are returned as they are
         */
        fun getRatingFromSeekBar(seekBarValue: Int): Int {
            return if (seekBarValue < 0) {
                seekBarValue
            } else seekBarValue * 5 / 100 + 0
        }
    }
}
