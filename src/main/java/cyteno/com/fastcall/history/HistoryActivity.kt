/*
 * Shows the call history for the single phone number passed in the intent, grouped by calendar
 * day. onCreate fills the header from the name and number extras, then on a background thread
 * queries the system call log newest first. It keeps the rows whose cleaned last ten characters
 * match the requested number and buckets them into HistoryDateItem groups of HistorySubItem rows.
 * Back on the UI thread it hands AirRv a callback for a list of day titles; binding each title
 * builds a nested AirRv of that day's calls, and the progress layout is then hidden.
 */
package cyteno.com.fastcall.history

import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.provider.CallLog
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import cyteno.com.airrecyclerview.AirRv
import cyteno.com.fastcall.R
import cyteno.com.fastcall.util.StringHelper
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class HistoryActivity : AppCompatActivity() {

    companion object {
        const val NAME_INTENT_EXTRA = "NAME"
        const val NUMBER_INTENT_EXTRA = "NUMBER"
        const val DATE_FORMAT = "d MMM yyyy"
        const val TIME_FORMAT = "h:mm a"

        // Numbers are compared by their last 10 characters
        fun getCleanPhoneNumber(string: String): String {
            val lowerCaseWithoutSpace = StringHelper.getLowerCaseWithoutSpace(string)
            // The length check uses the raw input, not the cleaned string; a short number is
            // returned cleaned and whole.
            if (string.length < 10) return lowerCaseWithoutSpace
            // maxOf guards the case where removing spaces leaves fewer than ten characters even
            // though the raw input had ten or more; for a 13-character cleaned string the
            // substring keeps indices 3 to 12.
            val length = lowerCaseWithoutSpace.length
            return lowerCaseWithoutSpace.substring(maxOf(0, length - 10), length)
        }

        /**
         * The lowercased date string doubles as the grouping key for day buckets, so two calls
         * land in one group exactly when this output is equal; a new formatter per call means none
         * is shared between the background and UI threads.
         */
        fun getFormattedDate(date: Long): String {
            return SimpleDateFormat(DATE_FORMAT).format(date).toLowerCase()
        }

        /**
         * Produces the per-call time label with the default locale, lowercased so a marker like
         * "PM" reads "pm".
         */
        fun getFormattedTime(date: Long): String {
            return SimpleDateFormat(TIME_FORMAT).format(date).toLowerCase()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.history_activity)
        supportActionBar?.hide()
        findViewById<ImageView>(R.id.backImageView).setOnClickListener {
            finish()
        }
        val name = intent.getStringExtra(NAME_INTENT_EXTRA)
        val number = intent.getStringExtra(NUMBER_INTENT_EXTRA)
        // With no usable name the number becomes the title and the separate number line is hidden,
        // so it never shows twice.
        if (name.isNullOrEmpty()) {
            findViewById<TextView>(R.id.name).text = number
            findViewById<TextView>(R.id.number).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.name).text = name
            findViewById<TextView>(R.id.number).text = number
        }

        doAsync {
            // The number is read again here and cleaned once, so each call-log row is compared
            // against the same ten-character form.
            val cleanNumber = getCleanPhoneNumber(intent.getStringExtra(NUMBER_INTENT_EXTRA) ?: "")
            val uriCallLogs = CallLog.Calls.CONTENT_URI
            // CACHED_PHOTO_URI is only requested on API 23 and above; the loop below never reads
            // it, so both projections feed the same parsing.
            val projection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                arrayOf(
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.CACHED_NUMBER_LABEL,
                    CallLog.Calls.CACHED_PHOTO_URI,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION
                )
            } else {
                arrayOf(
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.CACHED_NUMBER_LABEL,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION
                )
            }
            // Sorting by DATE descending makes groups appear in first-seen order, so days and the
            // calls within each day run newest first.
            val cursor = contentResolver.query(uriCallLogs, projection, null, null, CallLog.Calls.DATE + " DESC")
            val items = arrayListOf<HistoryDateItem>()
            // A null cursor skips the loop and leaves the list empty, which still reaches the UI
            // step and hides the progress view.
            cursor?.let {
                while (it.moveToNext()) {
                    val numberRaw = it.getString(it.getColumnIndex(CallLog.Calls.NUMBER))
                    // Nullable columns are read through isNull so a missing value becomes Kotlin
                    // null instead of a default zero.
                    val typeOfCall = it.getColumnIndex(CallLog.Calls.TYPE).let { index ->
                        if (it.isNull(index)) null
                        else it.getInt(index)
                    }
                    val timestamp = it.getColumnIndex(CallLog.Calls.DATE).let { index ->
                        if (it.isNull(index)) null
                        else it.getLong(index)
                    }
                    val duration = it.getColumnIndex(CallLog.Calls.DURATION).let { index ->
                        if (it.isNull(index)) null
                        else it.getLong(index)
                    }
                    // Rows with an empty number are skipped before cleaning, and only rows
                    // matching the requested number go on.
                    if (numberRaw.isNullOrEmpty().not()) {
                        if (getCleanPhoneNumber(numberRaw) == cleanNumber) {
                            // A row missing its timestamp or duration is dropped, since both are
                            // needed for the day key and the duration text.
                            if (timestamp != null && duration != null) {
                                // Any other type, or a null type, becomes null and gets the
                                // horizontal-dots icon.
                                val callType = when (typeOfCall) {
                                    CallLog.Calls.INCOMING_TYPE -> CallType.INCOMING
                                    CallLog.Calls.OUTGOING_TYPE -> CallType.OUTGOING
                                    CallLog.Calls.MISSED_TYPE -> CallType.MISSED_CALL
                                    else -> null
                                }
                                // Looks up an existing group by formatted date and creates and
                                // appends one only when none matches, so each day string appears
                                // once in items.
                                val item = items.find { dateItem ->
                                    getFormattedDate(timestamp) == dateItem.date
                                } ?: HistoryDateItem(
                                    date = getFormattedDate(timestamp),
                                    historySubItems = arrayListOf()
                                ).also { dateItem ->
                                    items.add(dateItem)
                                }
                                // Example: 3725 seconds gives sec 5, min 62 and hr 1, shown as "1h
                                // 2m 5s"; 75 seconds gives "1m 15s"; 0 gives "0s".
                                val sec = (duration % 60)
                                val min = (duration / 60)
                                val hr = (min / 60)

                                val durationString = "${sec}s".let {
                                    when {
                                        hr > 0 -> "${hr}h ${min % 60}m $it"
                                        min > 0 -> "${min}m $it"
                                        else -> it
                                    }
                                }
                                val subItem = HistorySubItem(
                                    timeStamp = getFormattedTime(timestamp),
                                    duration = durationString,
                                    type = callType
                                )
                                item.historySubItems.add(subItem)
                            }
                        }
                    }
                }
            }
            // The cursor is closed only after every row has been read into items.
            cursor?.close()
            uiThread {
                // The outer list has one title row per day group and uses rvHolder from the
                // activity layout as its parent.
                AirRv(object : AirRv.Callback {
                    override fun getAppContext() = this@HistoryActivity
                    override fun getSize() = items.size
                    override fun getLayoutManager() = LinearLayoutManager(this@HistoryActivity)
                    override fun getParentLayoutViewGroup(): ViewGroup? = findViewById<LinearLayout>(R.id.rvHolder)
                    override fun getViewLayout(viewType: Int) = R.layout.history_rv_title_item
                    override fun getViewType(position: Int) = 0
                    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder = TitleViewHolder(view)
                    override fun getBindView(viewHolder: RecyclerView.ViewHolder, viewType: Int, position: Int) {
                        viewHolder as TitleViewHolder
                        val item = items[position]
                        viewHolder.textView.text = item.date
                        // Title holders can be rebound to another day, so the previous nested list
                        // is cleared before a new one is built into the same container.
                        viewHolder.rvHolder.removeAllViews()
                        // Each bound title gets its own nested list whose size and rows come from
                        // that day's historySubItems.
                        AirRv(object : AirRv.Callback {
                            override fun getAppContext() = this@HistoryActivity
                            override fun getSize() = item.historySubItems.size
                            override fun getLayoutManager() = LinearLayoutManager(this@HistoryActivity)
                            override fun getParentLayoutViewGroup(): ViewGroup? = viewHolder.rvHolder
                            override fun getViewLayout(viewType: Int) = R.layout.history_rv_item
                            override fun getViewType(position: Int) = 0
                            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder = CustomViewHolder(view)
                            override fun getBindView(viewHolder: RecyclerView.ViewHolder, viewType: Int, position: Int) {
                                viewHolder as CustomViewHolder
                                val subItem = item.historySubItems[position]
                                viewHolder.duration.text = subItem.duration
                                viewHolder.time.text = subItem.timeStamp
                                // Visibility is reset on every bind because the missed-call branch
                                // hides the duration and a reused holder would otherwise keep it
                                // hidden.
                                viewHolder.duration.visibility = View.VISIBLE
                                when (subItem.type) {
                                    CallType.INCOMING -> {
                                        viewHolder.imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_call_received_black_24dp))
                                        viewHolder.imageView.setColorFilter(ContextCompat.getColor(this@HistoryActivity, R.color.facebookDarkerBlue), PorterDuff.Mode.SRC_IN)
                                    }
                                    CallType.OUTGOING -> {
                                        viewHolder.imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_call_made_black_24dp))
                                        viewHolder.imageView.setColorFilter(ContextCompat.getColor(this@HistoryActivity, R.color.green), PorterDuff.Mode.SRC_IN)
                                    }
                                    CallType.MISSED_CALL -> {
                                        viewHolder.duration.visibility = View.GONE
                                        viewHolder.imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_call_missed_black_24dp))
                                        viewHolder.imageView.setColorFilter(ContextCompat.getColor(this@HistoryActivity, R.color.red), PorterDuff.Mode.SRC_IN)
                                    }
                                    else -> {
                                        viewHolder.imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_more_horiz_black_24dp))
                                        viewHolder.imageView.setColorFilter(ContextCompat.getColor(this@HistoryActivity, R.color.facebookBlue), PorterDuff.Mode.SRC_IN)
                                    }
                                }
                            }
                        })
                    }
                })
                // Hiding the progress layout happens on the UI thread after both list callbacks
                // are in place.
                findViewById<FrameLayout>(R.id.progressLayout).visibility = View.GONE
            }
        }
    }

    /**
     * Caches the day label and the container that receives that day's nested call list.
     */
    class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.titleTextView)
        val rvHolder: LinearLayout = view.findViewById(R.id.rvHolder)
    }

    /**
     * Caches the icon, duration and time views of one call row.
     */
    class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.historyImageView)
        val duration: TextView = view.findViewById(R.id.historyDuration)
        val time: TextView = view.findViewById(R.id.historyTime)
    }

    /**
     * One day of calls; date is both the displayed title and the key used to find the group while
     * parsing.
     */
    class HistoryDateItem(
        val date: String,
        val historySubItems: ArrayList<HistorySubItem>
    )

    /**
     * Values are stored already formatted for display; type is null when the call log type is not
     * one of the three mapped cases.
     */
    class HistorySubItem(
        val timeStamp: String?,
        val duration: String?,
        val type: CallType?
    )

    /**
     * Selects the icon and tint in the nested binder; MISSED_CALL also hides the duration text.
     */
    enum class CallType {
        INCOMING,
        OUTGOING,
        MISSED_CALL
    }
}
