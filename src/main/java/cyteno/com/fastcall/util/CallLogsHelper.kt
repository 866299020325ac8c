/*
 * Reads the device call log through a ContentResolver and shapes it two ways: as day-labelled
 * groups of distinct name and number pairs, and as the up to three numbers called most often near
 * the current time of day on recent days. Both queries sort newest first, so group order and the
 * name kept for each number follow recency. The remaining helpers start a call, an SMS or a
 * WhatsApp chat for one number. Each of them returns at once on an empty number.
 */
package cyteno.com.fastcall.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.CallLog
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import cyteno.com.fastcall.confirm_whatsapp.ConfirmWhatsappActivity
import cyteno.com.fastcall.model.Item
import cyteno.com.fastcall.model.SubItem

class CallLogsHelper {

    companion object {

        /**
         * Day and month only, in the default locale; for example "5 Mar", which is shown as
         * "5 MAR". Calls from this date last year or earlier add the year, "5 MAR 2025".
         */
        val DATE_FORMAT = "d MMM"

        /**
         * Returns one Item per date label, in the order the labels first appear. Because rows
         * arrive newest first, the groups run from the latest day back. An unreadable cursor gives
         * an empty list.
         */
        fun getCalls(
            cr: ContentResolver,
            showCompleteData: Boolean
        ): ArrayList<Item> {
            val uri: Uri = CallLog.Calls.CONTENT_URI
            val strFields = arrayOf(
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION
            )
            val strOrder = "${CallLog.Calls.DATE} DESC"
            val now = System.currentTimeMillis()
            // This is 518,400,000 ms, which fits in an Int; subtracting it from the Long time
            // promotes it to Long.
            val durationCutoff = 24 * 60 * 60 * 1000 * 6 // last 6 days
            val cursor = if (showCompleteData) {
                cr.query(
                    uri,
                    strFields,
                    null,
                    null,
                    strOrder
                )
            } else {
                // The single placeholder takes the cutoff string, so only calls strictly later
                // than six days ago are returned.
                val strWhere = "${CallLog.Calls.DATE} >? "
                val strArgs = arrayOf((now - durationCutoff).toString())
                cr.query(
                    uri,
                    strFields,
                    strWhere,
                    strArgs,
                    strOrder
                )
            }
            val data = ArrayList<Item>()
            // Strings in yyyyMMdd form sort in the same order as the days they stand for, so the
            // plain string comparison further down can order dates.
            val dayFormat = SimpleDateFormat("yyyyMMdd")
            // Computed once per call as the same calendar day one year ago.
            val yearAgo = dayFormat.format(Calendar.getInstance().apply { add(Calendar.YEAR, -1) }.time)
            cursor?.let {
                while (it.moveToNext()) {
                    val numberRaw = it.getString(it.getColumnIndex(CallLog.Calls.NUMBER))
                    val nameRaw = it.getString(it.getColumnIndex(CallLog.Calls.CACHED_NAME))
                    val date = it.getString(it.getColumnIndex(CallLog.Calls.DATE))
                    // Rows with no date are skipped, since there is no label to put them under.
                    if (date.isNullOrEmpty()) {
                        continue
                    }
                    val callTime = date.toLong()
                    // The test is strictly greater, so a call on exactly the same day one year ago
                    // compares equal and gets the year appended.
                    val format = if (dayFormat.format(callTime) > yearAgo) DATE_FORMAT else "$DATE_FORMAT yyyy"
                    val label = SimpleDateFormat(format).format(callTime)
                        .run {
                            // The pattern for today's text has no year, so it can only match
                            // labels that also lack a year. The case-insensitive match turns every
                            // call from today into the label "TODAY".
                            val today = SimpleDateFormat(DATE_FORMAT).format(System.currentTimeMillis())
                            if (this.uppercase(Locale.getDefault()) == today.uppercase(Locale.getDefault())) "TODAY" else this.uppercase(Locale.getDefault())
                        }
                    // Null or empty values become "", so that missing data compares equal in the
                    // duplicate check below.
                    val number = if (numberRaw.isNullOrEmpty()) "" else numberRaw
                    val name = if (nameRaw.isNullOrEmpty()) "" else nameRaw
                    // This is a linear search over the groups built so far; labels are unique, so
                    // at most one group matches.
                    val dayItem = data.firstOrNull { item ->
                        item.label == label
                    }
                    if (dayItem == null) {
                        val subItems = ArrayList<SubItem>()
                        subItems.add(SubItem(name = name, number = number))
                        data.add(Item(label = label, subItems = subItems))
                    } else {
                        // A pair with the same name and number is listed only once per day,
                        // however many calls it made.
                        val isAlreadyExisting =
                            dayItem.subItems.any { it.name == name && it.number == number }
                        if (!isAlreadyExisting) {
                            dayItem.subItems.add(SubItem(name = name, number = number))
                        }
                    }
                }
                // The cursor is closed only when the query returned one; a null cursor skips the
                // whole loop.
                it.close()
            }
            return data
        }

        /**
         * Builds one time window per day for today and the seven days before it, each placed
         * around the current time of day. Every call from the last six days that falls inside a
         * window adds 1 to its number's count. The result is the SubItems of the three highest
         * counts, or fewer if fewer numbers match.
         */
        fun getPredictions(contentResolver: ContentResolver): ArrayList<SubItem> {
            class Range(var startTime: Long, var endTime: Long)

            class SubItemWithCount(var subItem: SubItem, var count: Int)

            // ranges - startTime, endTime
            val ranges = ArrayList<Range>()
            // ranges for today, yesterday, day before that ...
            for (i in 0..7) {
                /**
                 * The start is now minus 30 minutes, moved back i days; Calendar handles month and
                 * year boundaries.
                 */
                val calRangeStart: Calendar = Calendar.getInstance()
                calRangeStart.add(Calendar.MINUTE, -30)
                calRangeStart.add(Calendar.DATE, -i)
                val startTime = calRangeStart.time.time

                val calRangeEnd: Calendar = Calendar.getInstance()
                /**
                 * Today's window ends now, while earlier days reach 30 minutes past the time of
                 * day. At 14:00, today covers 13:30–14:00 and yesterday covers 13:30–14:30 of the
                 * day before.
                 */
                calRangeEnd.add(Calendar.MINUTE, if (i > 0) 30 else 0)
                calRangeEnd.add(Calendar.DATE, -i)
                val endTime = calRangeEnd.time.time
                ranges.add(
                    Range(
                        startTime = startTime,
                        endTime = endTime
                    )
                )
            }
            val predictions = ArrayList<SubItemWithCount>()
            // This query has the same six-day cutoff and newest-first order as getCalls, but it
            // leaves out the duration column.
            val cursor: Cursor? = contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE),
                CallLog.Calls.DATE + " >? ",
                arrayOf(((System.currentTimeMillis() - (24 * 60 * 60 * 1000 * 6)).toString())),
                CallLog.Calls.DATE + " DESC"
            )
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val numberRaw = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER))
                    val nameRaw = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME))
                    val date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE))
                    if (date.isNullOrEmpty()) {
                        continue
                    }
                    val callTime = date.toLong()
                    val number = if (numberRaw.isNullOrEmpty()) "" else numberRaw
                    val name = if (nameRaw.isNullOrEmpty()) "" else nameRaw
                    // The windows are a day apart and at most an hour long, so a call falls into
                    // at most one of them and is counted once.
                    for (range in ranges) {
                        if (callTime >= range.startTime && callTime <= range.endTime) {
                            // Calls are matched by number only, so the name from the first, newest
                            // matching row is the one kept.
                            val subItemWithCountAlreadyExisting = predictions.firstOrNull {
                                number == it.subItem.number
                            }
                            if (subItemWithCountAlreadyExisting == null) {
                                val subItem = SubItem(name = name, number = number)
                                predictions.add(SubItemWithCount(subItem = subItem, count = 1))
                            } else {
                                // The count is raised on the old object and copied into a new
                                // wrapper placed at the end of the list. The stable sort below
                                // then keeps this order among equal counts.
                                predictions.remove(subItemWithCountAlreadyExisting)
                                val subItem = subItemWithCountAlreadyExisting.subItem
                                subItemWithCountAlreadyExisting.count += 1
                                predictions.add(
                                    SubItemWithCount(
                                        subItem = subItem,
                                        count = subItemWithCountAlreadyExisting.count
                                    )
                                )
                            }
                        }
                    }
                }
                cursor.close()
            }
            // Negating the comparison sorts from the highest count down.
            predictions.sortWith { o1, o2 ->
                -Integer.compare(o1.count, o2.count)
            }
            val contacts = ArrayList<SubItem>()
            // Takes min(size, 3) entries, so an empty prediction list gives an empty result.
            for (i in 0 until if (predictions.size < 3) predictions.size else 3) {
                contacts.add(predictions[i].subItem)
            }
            return contacts
        }

        /**
         * The lint check for the call permission is silenced here. The caller must already hold
         * permission to place calls, or startActivity throws a SecurityException.
         */
        @SuppressLint("MissingPermission")
        fun startCalling(activity: Activity, number: String) {
            // An empty number starts no intent at all.
            if (number == "") {
                return
            }
            activity.startActivity(
                Intent(
                    Intent.ACTION_CALL,
                    Uri.parse("tel:$number")
                )
            )
        }

        /**
         * Opens the messaging app on an sms: URI for the number through ACTION_VIEW, which needs
         * no extra permission.
         */
        fun sendSms(activity: Activity, number: String) {
            if (number == "") {
                return
            }
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.fromParts("sms", number, null)
                )
            )
        }

        @JvmStatic
        fun sendWhatsApp(activity: Activity, numberRaw: String, isConfirmationRequired: Boolean): Boolean {
            if (numberRaw == "") {
                return false
            }
            // Only the listed characters are removed, including the letter N. Any other letter
            // stays, and the trim drops control characters and spaces at both ends.
            var number = numberRaw
                    .replace("+", "")
                    .replace("(", "")
                    .replace(")", "")
                    .replace(" ", "")
                    .replace("-", "")
                    .replace(".", "")
                    .replace("/", "")
                    .replace(",", "")
                    .replace("N", "")
                    .replace("*", "")
                    .replace(";", "")
                    .replace("#", "")
                    .trim { it <= ' ' }
            if (isConfirmationRequired) {
                // A 12-character result, for example, keeps only its last 10 characters.
                if (number.length > 10) {
                    // taking last 10 digits
                    number = number.substring(number.length - 10)
                }
            }
            // Leading zeros are dropped after truncation, so an input of only zeros ends up empty
            // and triggers the toast below.
            number = number.trimStart('0')
            if (number == "") {
                Toast.makeText(activity, "Please enter a valid mobile number", Toast.LENGTH_SHORT).show()
                return false
            }
            if (isConfirmationRequired) {
                // The +91 prefix is added only on the confirmation path and is passed in the
                // "NUMBER" extra; the direct link uses the stripped number unchanged.
                number = "+91$number"
                activity.startActivity(
                    Intent(
                        activity,
                        ConfirmWhatsappActivity::class.java
                    ).putExtra("NUMBER", number)
                )
            } else {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://api.whatsapp.com/send?phone=$number")
                    )
                )
            }
            return true

        }

    }

}
