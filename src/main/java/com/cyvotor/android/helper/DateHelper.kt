/*
 * Formats, parses and compares java.util.Date values and epoch-millisecond timestamps for display,
 * age, countdown and recency checks. Each method lives in the companion object, builds a fresh
 * SimpleDateFormat or reads the clock per call, and keeps no state. Long overloads turn the
 * timestamp into a Date through convertUTCToDate before formatting. Formatters set to UTC show the
 * instant's UTC calendar fields, while the others use the device's default zone and locale.
 */
package com.cyvotor.android.helper

import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.ocpsoft.prettytime.PrettyTime

class DateHelper {

    companion object {

        fun getMixpanelFormattedTime(date: Date): String {
            // Renders the instant in UTC with no zone suffix, such as 2024-03-05T14:07:09;
            // Locale.US keeps the digits ASCII whatever the device locale.
            val mSimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            mSimpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return mSimpleDateFormat.format(date)
        }

        fun getTimeZone(): String {
            return TimeZone.getDefault().id
        }

        fun getFormattedDate(utc: Long): String {
            return getFormattedDate(convertUTCToDate(utc))
        }

        fun getFormattedDate(date: Date): String {
            // No zone is set, so the device's default zone decides which calendar day is shown.
            return SimpleDateFormat("MM/dd/yy").format(date)
        }

        fun getFormattedBirthDate(utc: Long): String {
            val dateFormat = SimpleDateFormat("MM/dd/yyyy")
            // UTC keeps a birth date stored as UTC midnight on its own day in zones west of UTC,
            // where local time would show the previous evening.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return dateFormat.format(convertUTCToDate(utc))
        }

        fun getFormattedDateWithHour(utc: Long): String {
            return SimpleDateFormat("MM/dd/yyyy hh:mm a").format(convertUTCToDate(utc))
        }

        fun getFormattedBirthDateWithoutDay(utc: Long): String {
            val dateFormat = SimpleDateFormat("MM/yyyy")
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return dateFormat.format(convertUTCToDate(utc))
        }

        fun getFormattedBirthDateWithoutMonth(utc: Long): String {
            val dateFormat = SimpleDateFormat("dd/yyyy")
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return dateFormat.format(convertUTCToDate(utc))
        }

        fun getFormattedBirthDateWithoutMonthAndDay(utc: Long): String {
            val dateFormat = SimpleDateFormat("yyyy")
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return dateFormat.format(convertUTCToDate(utc))
        }

        fun getFormattedTime(utc: Long): String {
            val dateFormat = SimpleDateFormat("hh:mm a")
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return dateFormat.format(convertUTCToDate(utc))
        }

        /**
         * Reads a year as midnight on January 1 of that year in UTC, so "1990" gives
         * 1990-01-01T00:00Z; text that does not begin with a year throws ParseException.
         */
        @Throws(ParseException::class)
        fun getBirthDateWithoutMonthAndDay(formattedDate: String): Date {
            val dateFormat = SimpleDateFormat("yyyy")
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return dateFormat.parse(formattedDate)
        }

        fun convertUTCToDate(utc: Long): Date {
            return Date(utc)
        }

        fun getPrettyTime(date: Date): String {
            return PrettyTime().format(date)
        }

        fun isDateWithinPastHours(date: Date, hours: Float): Boolean {
            val current = Date()
            val ms = current.time - date.time
            // Converts elapsed milliseconds to fractional hours. The inclusive 0..hours range
            // rejects future dates, whose difference is negative. For example, 90 minutes ago with
            // hours 2 gives 1.5, which returns true.
            val hrs = ms.toFloat() / (1000 * 60 * 60).toFloat()
            return 0 <= hrs && hrs <= hours
        }

        fun isDateWithinPastMinutes(date: Date, minutes: Int): Boolean {
            val current = Date()
            val ms = current.time - date.time
            val mins = ms.toFloat() / (1000 * 60).toFloat()
            return 0 <= mins && mins <= minutes
        }

        fun isDateWithinPastSeconds(date: Date, seconds: Int): Boolean {
            val current = Date()
            // Each time is cut to whole seconds before subtracting, so the result counts second
            // boundaries crossed rather than exact elapsed time.
            val sec = (current.time / 1000) - (date.time / 1000)
            return 0 <= sec && sec <= seconds
        }

        fun isDateInFuture(date: Date): Boolean {
            val current = Date()
            val diff = date.time > current.time
            return diff
        }

        fun isDateWithinNextMinutes(date: Date, minutes: Int): Boolean {
            val current = Date()
            // Both times are floored to whole minutes first, so a date 30 seconds ahead that
            // crosses a minute boundary counts as 1.
            val mins = (date.time / (1000 * 60)) - (current.time / (1000 * 60))
            return 0 <= mins && mins <= minutes
        }

        fun getDaysBetweenDates(date1: Date, date2: Date): Double {
            // Each side is floored to whole UTC days since the epoch, so the result is always a
            // whole number of UTC midnights crossed, negative when date1 is earlier.
            return (date1.time / (1000 * 60 * 60 * 24)).toDouble() - (date2.time / (1000 * 60 * 60 * 24))
        }

        fun getMinsBetweenDates(date1: Date, date2: Date): Double {
            return (date1.time / (1000 * 60)).toDouble() - (date2.time / (1000 * 60))
        }

        fun getTimeLeft(date: Date): String {
            var messageFormat = "%s Minute(s)"
            val current = Date()
            val diff = date.time - current.time

            // Gaps under a minute, including dates already past, are shown in seconds; longer ones
            // show truncated minutes. For example, 90,000 ms gives "1 Minute(s)" and 45,000 ms
            // gives "45 Second(s)".
            if (diff < 1000 * 60) {
                messageFormat = "%s Second(s)"
                return String.format(messageFormat, diff / 1000)
            }
            return String.format(messageFormat, diff / (1000 * 60))
        }

        fun getElapsedTimeInMinutesAndSeconds(endDate: Date): String {
            val startDate = Date()

            //milliseconds
            var different = endDate.time - startDate.time

            // Writes both dates and the difference to standard output on every call.
            println("startDate : $startDate")
            println("endDate : $endDate")
            println("different : $different")

            val secondsInMilli = 1000
            val minutesInMilli = secondsInMilli * 60
            val hoursInMilli = minutesInMilli * 60

            // Splits the gap into hours, minutes and seconds by division and remainder. For
            // example, 3,725,000 ms gives 1 h, then 2 min from the 125,000 remainder, then 5 s, so
            // the result is "01:02:05".
            val elapsedHours = different / hoursInMilli
            different %= hoursInMilli

            val elapsedMinutes = different / minutesInMilli
            different %= minutesInMilli

            val elapsedSeconds = different / secondsInMilli

            val formatter = DecimalFormat("##.##")
            return String.format("%02d:%02d:%02d", elapsedHours, elapsedMinutes, elapsedSeconds)
        }

        fun getFormattedDifferenceInTime(startDate: Date): String {
            val prettyTime = PrettyTime()
            // Only that exact PrettyTime phrase is swapped for the label; every other phrase
            // passes through unchanged.
            val difference = prettyTime.format(startDate).replace("moments from now", "Just posted!")
            return difference
        }

        fun calculateAverageGapBetweenTimeStamps(timeStamps: List<Long>): Float {
            // Divides the first-to-last span by the number of gaps, so the list must be in order;
            // [0, 30, 90] gives 90 / 2 = 45. An empty list throws NoSuchElementException, and a
            // single element gives 0 / 0, which is NaN.
            val size = timeStamps.size - 1
            val firstNumber = timeStamps.first()
            val lastNumber = timeStamps.last()
            val difference = (lastNumber - firstNumber).toFloat()
            return difference / size
        }

        fun getAgeFromDate(birthDate: Date): Int {
            val today = Calendar.getInstance()
            val birthday = Calendar.getInstance()

            birthday.time = birthDate
            // A birth instant later than now, even earlier on the same day, throws
            // IllegalArgumentException.
            if (birthday.after(today)) {
                throw IllegalArgumentException("Can't be born in the future")
            }

            var age = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR)

            // if birthday hasn't occurred yet this year, subtract 1
            val todaysMonth = today.get(Calendar.MONTH)
            val birthdaysMonth = birthday.get(Calendar.MONTH)
            val todaysDay = today.get(Calendar.DAY_OF_MONTH)
            val birthdaysDay = birthday.get(Calendar.DAY_OF_MONTH)

            // For example, today March 10, 2024 and a birth on March 11, 2000 start at 24, and day
            // 11 after day 10 drops this to 23; a birthday falling today counts as reached.
            if (birthdaysMonth > todaysMonth) {
                age--
            } else if (birthdaysMonth == todaysMonth && birthdaysDay > todaysDay) {
                age--
            }

            return age
        }

        fun convertMinutesToMilliseconds(mins: Long): Long {
            // Uses 60,000 ms per minute, so 5 gives 300,000.
            return mins * 60000
        }

    }
}
