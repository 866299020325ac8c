/*
 * Runs the dialer's main screen: a number field with call, actions, contact-picker, SMS-app and
 * clear buttons, above a reversed list of call groups. On every resume it checks onboarding,
 * default-dialer status and permissions, opening another screen and finishing if any is missing,
 * and only otherwise calls getData. getData loads predictions and calls on a background thread,
 * swaps them into items on the UI thread, and builds or refreshes the outer AirRv through setupUi.
 * It then loads contacts into CustomArrayAdapter for the number field's autocomplete. Each outer
 * card binds its own nested AirRv of contact rows, and the footer row re-runs getData with
 * showCompleteData set.
 */
package cyteno.com.fastcall.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Filter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.main_activity.*
import cyteno.com.airpermissions.AirPermissions
import cyteno.com.airrecyclerview.AirRv
import cyteno.com.fastcall.R
import cyteno.com.fastcall.ReleaseChecklist
import cyteno.com.fastcall.model.Item
import cyteno.com.fastcall.more.MoreBottomSheet
import cyteno.com.fastcall.permissions.PermissionHelper
import cyteno.com.fastcall.permissions.PermissionsActivity
import cyteno.com.fastcall.startup.StartupActivity
import cyteno.com.fastcall.util.CallLogsHelper
import cyteno.com.fastcall.util.Constants
import cyteno.com.fastcall.util.ContactsHelper
import cyteno.com.fastcall.util.DummyValHelper
import cyteno.com.fastcall.util.SharedPreferencesUtil
import cyteno.com.fastcall.util.StringHelper
import cyteno.com.fastcall.whatsnew.WhatsNewActivity
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MainActivity : AppCompatActivity()
{
    companion object
    {
        // Request code for the contact picker; onActivityResult reads a result only when it comes
        // back with this code.
        private const val PICK_CONTACT = 101
    }

    /**
     * Passed to CallLogsHelper.getCalls on each load and read by the footer row; once true the
     * footer is hidden and reloads ask for the complete call data.
     */
    var showCompleteData = false
    /**
     * Backing list for the outer RecyclerView, with the predictions group at index 0 and the call
     * groups after it. It is replaced only on the UI thread, so the adapter never reads a
     * half-built list.
     */
    var items = ArrayList<Item>()
    private var permissionHelper: PermissionHelper? = null
    /**
     * Stays null until the first successful load; setupUi uses that null to choose between
     * building the list and refreshing it.
     */
    private var airRv: AirRv? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        supportActionBar?.hide()

        // The listeners must be set up once here, because onResume may finish the activity before
        // any data is loaded.
        setupInitUi()
    }

    private fun setupInitUi()
    {
        call.setOnClickListener {
            // Calls whatever is typed in the field as it stands, including an empty string.
            CallLogsHelper.startCalling(this@MainActivity, phoneNumber.text.toString())
        }

        actions.setOnClickListener {
            // The actions sheet is only offered when the field holds text, so the sheet is never
            // opened for an empty number.
            if(phoneNumber.text == null || phoneNumber.text.isEmpty())
            {
                return@setOnClickListener
            }
            ActionsBottomSheet().show(supportFragmentManager, null)
        }

        contacts.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK)
            // Restricting the picker to phone-number rows means the returned URI points at a
            // single number, which onActivityResult queries directly.
            intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            startActivityForResult(intent, PICK_CONTACT)
        }

        info.setOnClickListener {
            MoreBottomSheet().show(supportFragmentManager, null)
        }

        smsInbox.setOnClickListener {
            // Looks up the package of the default SMS app from secure settings and opens its
            // launcher screen; if that package has no launch intent, the tap does nothing.
            val packageToOpen = Settings.Secure.getString(contentResolver, "sms_default_application")
            packageManager.getLaunchIntentForPackage(packageToOpen)?.let {
                startActivity(it)
            }
        }

        delete.setOnClickListener {
            phoneNumber.setText("")
        }

        // Handles the intent that started the activity; later intents to an existing instance
        // arrive through onNewIntent instead.
        onIntent(intent)
    }

    override fun onNewIntent(intent: Intent?)
    {
        super.onNewIntent(intent)
        onIntent(intent)
    }

    private fun onIntent(intent: Intent?)
    {
        intent?.data?.let {
            // Drops the first four characters of the data URI's string form, so "tel:5551234"
            // leaves "5551234" in the field.
            phoneNumber.setText(intent.data?.toString()?.substring(4).toString())
        }
    }

    override fun onResume()
    {
        super.onResume()

        // Runs on every resume, so the gating and the reload repeat each time the user comes back
        // to the screen.
        checkIfOnboardingCompleted()

        setupWhatsNew()
    }

    private fun setupWhatsNew()
    {
        // The banner is hidden when no new release notes are available, but the check below can
        // still force it visible, so the second check wins.
        if (WhatsNewActivity.isNewWhatsNewAvailable(this))
        {
            showWhatsNewBanner()
        }
        else
        {
            whatsNewLayout.visibility = View.GONE
        }

        if(ReleaseChecklist.getWhatsNewBannerShowValue())
        {
            showWhatsNewBanner()
        }
    }

    private fun showWhatsNewBanner()
    {
        whatsNewLayout.visibility = View.VISIBLE
        // The banner opens the release-notes screen; whether it is hidden again afterwards depends
        // on what isNewWhatsNewAvailable reports on the next resume.
        whatsNewLayout.setOnClickListener {
            startActivity(Intent(this@MainActivity, WhatsNewActivity::class.java))
        }
    }

    private fun checkIfOnboardingCompleted()
    {
        // Onboarding is checked first, so a user who has not finished it goes to StartupActivity
        // even if the permissions are already in place.
        if (!SharedPreferencesUtil.get(
                this,
                Constants.IS_ONBOARDING_COMPLETE,
                false
            )
        )
        {
            startActivity(Intent(this, StartupActivity::class.java))
            // finish() removes this screen from the back stack, so backing out of the startup flow
            // does not return to an unloaded list.
            finish()
        }
        else if (PermissionHelper.isDefaultDialer(this) && AirPermissions.areAllPermissionsGranted(
                this,
                PermissionHelper.permissionsArray
            )
        )
        {
            getData()
        }
        else
        {
            startActivity(Intent(this, PermissionsActivity::class.java))
            finish()
        }
    }

    fun getData()
    {
        doAsync {
            val itemsTemp = ArrayList<Item>()

            val predictions = CallLogsHelper.getPredictions(contentResolver)
            // The predictions group always comes first, even when it is empty; in that case its
            // label tells the user there is no one they are likely to call.
            itemsTemp.add(Item(if(predictions.size == 0) {
                "You're unlikely to call anyone at this time : PREDICTIONS"
            } else {
                "PREDICTIONS"
            }, predictions))

            // getCalls returns ready-made Item groups, so they are appended straight after
            // predictions; showCompleteData decides how much of the call data they cover.
            itemsTemp.addAll(CallLogsHelper.getCalls(contentResolver, showCompleteData))

            uiThread {

                items.clear()
                items.addAll(itemsTemp)

                // setupUi runs after items is refilled, so a newly built or refreshed adapter sees
                // the new data.
                setupUi()

                progress.visibility = View.GONE

                // Contacts load after the call list is shown, so the list appears first.
                // progessLayout is hidden only after the autocomplete adapter is set. The task
                // holds the activity itself, so a garbage collection cannot drop its uiThread.
                this@MainActivity.doAsync {
                    val contacts = ContactsHelper.getContacts(this@MainActivity)
                    val adapter = CustomArrayAdapter(this@MainActivity, R.layout.autocomplete_item, contacts, phoneNumber)
                    uiThread {
                        phoneNumber.setAdapter(adapter)
                        progessLayout.visibility = View.GONE
                    }
                }
            }
        }
    }

    fun setupUi()
    {
        // The first load builds the list; later loads, such as after a resume or a "show more"
        // tap, reuse it and only notify the adapter.
        if(airRv == null)
        {
            setupAirRv()
        }
        else
        {
            airRv?.rvAdapter?.notifyDataSetChanged()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    )
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are forwarded to permissionHelper only when one has been set.
        permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        permissionHelper?.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK)
        {
            if (data != null)
            {
                try
                {
                    val uri = data.data
                    val projection = arrayOf(CommonDataKinds.Phone.NUMBER)

                    if (uri != null)
                    {
                        val cursor =
                            contentResolver?.query(uri, projection, null, null, null)
                        // use closes the cursor whether or not a row is read
                        cursor?.use {
                            // Only the first row is read; the picker's URI names a single phone
                            // row.
                            if (cursor.moveToFirst())
                            {
                                val number =
                                    cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER))
                                // The number is passed through
                                // StringHelper.getLowerCaseWithoutSpace before it is put in the
                                // field.
                                phoneNumber.setText(StringHelper.getLowerCaseWithoutSpace(number))
                            }
                        }
                    }
                }
                catch (e: Exception)
                {
                    // Any failure in the query or while reading the column is logged under
                    // "fastcalllog" and the field is left unchanged.
                    Log.e("fastcalllog", e.message)
                }
            }
        }
    }

    /**
     * Holds the views of one outer card: the header pieces used by the first card, the secondary
     * label used by the rest, and rvHolderLayout, which hosts that card's nested list.
     */
    class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val rvHolderLayout: LinearLayout = itemView.findViewById(R.id.rvHolderLayout)
        val outlineLayout: LinearLayout = itemView.findViewById(R.id.outlineLayout)
        val lableTextViewLayout: LinearLayout = itemView.findViewById(R.id.lableTextViewLayout)
        val labelTextView: TextView = itemView.findViewById(R.id.labelTextView)
        val label2TextView: TextView = itemView.findViewById(R.id.label2TextView)
    }

    /**
     * Holds the views of one contact row inside a card: name, number, and the tap targets for SMS,
     * WhatsApp and the overflow sheet.
     */
    class SubCustomViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val parentLayout: LinearLayout = itemView.findViewById(R.id.parentLayout)
        val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
        val numberTextView: TextView = itemView.findViewById(R.id.numberTextView)
        val sms: View = itemView.findViewById(R.id.sms)
        val whatsapp: View = itemView.findViewById(R.id.whatsapp)
        val moreVert: View = itemView.findViewById(R.id.moreVert)
    }

    class ShowMoreViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val showMoreTextView: TextView = itemView.findViewById(R.id.showMoreTextView)
    }

    /**
     * Feeds contact suggestions to the number field. It keeps the full list in arrayList and the
     * currently shown subset in arrayListFiltered, and it overrides the count, item and view
     * lookups so they read only the subset. Picking a row writes that contact's number into
     * phoneNumber.
     */
    class CustomArrayAdapter(
        val contextApp: Context, val layoutId: Int,
        val arrayList: ArrayList<ContactsHelper.ContactItem>,
        val phoneNumber: AutoCompleteTextView
    ) : ArrayAdapter<ContactsHelper.ContactItem>(contextApp, layoutId, arrayList)
    {
        /**
         * Starts as a copy of every contact, so the dropdown has the full list before any
         * filtering runs.
         */
        val arrayListFiltered = ArrayList<ContactsHelper.ContactItem>(arrayList)

        override fun getCount(): Int
        {
            return arrayListFiltered.size
        }

        override fun getItem(position: Int): ContactsHelper.ContactItem?
        {
            return arrayListFiltered.get(position)
        }

        override fun getItemId(position: Int): Long
        {
            // Ids are just positions in the filtered list, so they change whenever the filter
            // changes.
            return position.toLong()
        }

        override fun getFilter(): Filter
        {
            return object : Filter()
            {
                /**
                 * Runs on the filter's worker thread. Both the typed text and each contact's name
                 * and number go through StringHelper.getLowerCaseWithoutSpace, and a contact
                 * matches if the typed text is contained in either normalized field. A null
                 * constraint returns empty results with a count of 0.
                 */
                override fun performFiltering(constraint: CharSequence?): FilterResults
                {
                    val results = FilterResults()
                    val suggestions =
                        java.util.ArrayList<ContactsHelper.ContactItem>()
                    if (constraint != null)
                    {
                        for (contact in arrayList)
                        {
                            val cleanConstraint =
                                StringHelper.getLowerCaseWithoutSpace(constraint.toString())
                            if (StringHelper.getLowerCaseWithoutSpace(contact.name)
                                    .contains(cleanConstraint) ||
                                StringHelper.getLowerCaseWithoutSpace(contact.number)
                                    .contains(cleanConstraint)
                            )
                            {
                                suggestions.add(contact)
                            }
                        }
                        results.values = suggestions
                        results.count = suggestions.size
                    }
                    return results
                }

                override fun publishResults(
                    constraint: CharSequence?,
                    results: FilterResults?
                )
                {

                    // The subset is rebuilt from scratch on every publish. When there are matches
                    // they replace it; a null constraint restores every contact; text with no
                    // matches leaves the list empty.
                    arrayListFiltered.clear()
                    if (results != null && results.count > 0)
                    {
                        // The values are checked item by item before they are added, so anything
                        // that is not a ContactItem is skipped.
                        for (result in results.values as java.util.ArrayList<Any>)
                        {
                            if (result is ContactsHelper.ContactItem)
                            {
                                arrayListFiltered.add(result)
                            }
                        }
                    }
                    else if (constraint == null)
                    {
                        // no filter, add entire original list back in
                        arrayListFiltered.addAll(arrayList)
                    }

                    // Without this notify, the dropdown would keep showing rows from the previous
                    // subset.
                    notifyDataSetChanged()
                }
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View?
        {
            var cv = convertView
            if (convertView == null)
            {
                // The row is inflated with no parent view when no recycled view is given; recycled
                // views are reused as they are.
                cv = (contextApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(layoutId, null)
            }

            cv?.findViewById<TextView>(R.id.nameTextView)?.let {
                it.text = arrayListFiltered.get(position).name
            }

            cv?.findViewById<TextView>(R.id.numberTextView)?.let {
                it.text = arrayListFiltered.get(position).number
            }

            cv?.findViewById<View>(R.id.parentLayout)?.let {
                it.setOnClickListener {
                    // The position is captured when the view is bound, so the click writes the
                    // number of the contact shown in that row.
                    phoneNumber.setText(this.arrayListFiltered.get(position).number)
                    phoneNumber.dismissDropDown()
                }
            }

            return cv
        }
    }

    private fun setupAirRv()
    {
        // Local view-type codes. Only the footer compares against showMoreType; every other value
        // is treated as a card.
        val showMoreType = 100
        val regularType = 200

        airRv = AirRv(object : AirRv.Callback
        {
            override fun getAppContext(): Context?
            {
                return this@MainActivity
            }

            override fun getSize(): Int?
            {
                // For example, with predictions plus two call groups, items.size is 3: positions 0
                // to 2 are cards and position 3 is the footer.
                return items.size + 1 // +1 for showMoreType view
            }

            override fun getLayoutManager(): RecyclerView.LayoutManager?
            {
                return LinearLayoutManager(this@MainActivity).apply {
                    // With a reversed layout, position 0 (predictions) is drawn at the bottom and
                    // the footer, the last position, at the top.
                    reverseLayout = true
                }
            }

            override fun getParentLayoutViewGroup(): ViewGroup?
            {
                return rvParentLayout
            }

            override fun getViewType(position: Int): Int?
            {
                if (position == items.size)
                {
                    return showMoreType
                }
                else
                {
                    return regularType
                }
            }

            override fun getViewLayout(viewType: Int): Int?
            {
                if (viewType == showMoreType)
                {
                    return R.layout.rv_item_more
                }
                else
                {
                    return R.layout.rv_item_card
                }
            }

            override fun getViewHolder(v: View, viewType: Int): RecyclerView.ViewHolder
            {
                if (viewType == showMoreType)
                {
                    return ShowMoreViewHolder(v)
                }
                else
                {
                    return CustomViewHolder(v)
                }
            }

            override fun getBindView(rawHolder: RecyclerView.ViewHolder, viewType: Int, position: Int)
            {
                if(viewType == showMoreType)
                {
                    val holder = (rawHolder as ShowMoreViewHolder)

                    // Once the complete data is shown the footer hides itself, so it cannot start
                    // the full reload twice.
                    if(showCompleteData)
                    {
                        holder.showMoreTextView.visibility = View.GONE
                        return
                    }

                    holder.showMoreTextView.visibility = View.VISIBLE

                    holder.showMoreTextView.setOnClickListener {
                        // The spinner is shown again before the reload, and getData hides it once
                        // the new items are bound.
                        progress.visibility = View.VISIBLE
                        showCompleteData = true
                        getData()
                    }
                }
                else
                {
                    val holder = (rawHolder as CustomViewHolder)

                    val item = items.get(position)

                    // Only the first card, predictions, gets the header label and outline; every
                    // other card shows its label in label2TextView.
                    if (position == 0)
                    {
                        holder.lableTextViewLayout.visibility = View.VISIBLE
                        holder.label2TextView.visibility = View.GONE
                        holder.labelTextView.text = item.label
                        holder.outlineLayout.visibility = View.VISIBLE
                    }
                    else
                    {
                        holder.lableTextViewLayout.visibility = View.GONE
                        holder.label2TextView.visibility = View.VISIBLE
                        holder.label2TextView.text = item.label
                        holder.outlineLayout.visibility = View.GONE
                    }

                    // Clears whatever an earlier bind left in a recycled card's host layout before
                    // the new nested list is attached to it.
                    holder.rvHolderLayout.removeAllViews()

                    // Each bind creates a fresh nested AirRv for this card's subItems, parented to
                    // rvHolderLayout.
                    AirRv(object : AirRv.Callback
                    {
                        override fun getAppContext(): Context?
                        {
                            return this@MainActivity
                        }

                        override fun getSize(): Int?
                        {
                            return item.subItems.size
                        }

                        override fun getLayoutManager(): RecyclerView.LayoutManager?
                        {
                            return LinearLayoutManager(this@MainActivity).apply {
                                // The inner list is reversed as well, so a card's first subItem
                                // sits at its bottom, in line with the outer list.
                                reverseLayout = true
                            }
                        }

                        override fun getParentLayoutViewGroup(): ViewGroup?
                        {
                            return holder.rvHolderLayout
                        }

                        override fun getViewType(position: Int): Int?
                        {
                            return 0
                        }

                        override fun getViewLayout(viewType: Int): Int?
                        {
                            return R.layout.rv_sub_item
                        }

                        override fun getViewHolder(v: View, viewType: Int): RecyclerView.ViewHolder
                        {
                            return SubCustomViewHolder(v)
                        }

                        override fun getBindView(
                            rawHolder: RecyclerView.ViewHolder,
                            viewType: Int,
                            position: Int
                        )
                        {
                            val holder = (rawHolder as SubCustomViewHolder)

                            val subItem = item.subItems.get(position)

                            // In dummy mode only the displayed name and number are replaced; the
                            // click handlers below still use the real subItem.number.
                            if(ReleaseChecklist.isDummyModeOn())
                            {
                                holder.nameTextView.visibility = View.VISIBLE
                                holder.nameTextView.text = DummyValHelper.getNextDummyName(position)
                                holder.numberTextView.text = "+910987654321"
                            }
                            else
                            {
                                // Rows without a name show only the number, and the name view is
                                // collapsed.
                                if(subItem.name.isEmpty())
                                {
                                    holder.nameTextView.visibility = View.GONE
                                    holder.numberTextView.text = subItem.number
                                }
                                else
                                {
                                    holder.nameTextView.visibility = View.VISIBLE
                                    holder.nameTextView.text = subItem.name
                                    holder.numberTextView.text = subItem.number
                                }
                            }

                            holder.sms.setOnClickListener {
                                CallLogsHelper.sendSms(this@MainActivity, subItem.number)
                            }

                            holder.parentLayout.setOnClickListener {
                                CallLogsHelper.startCalling(this@MainActivity, subItem.number)
                            }

                            holder.whatsapp.setOnClickListener {
                                CallLogsHelper.sendWhatsApp(this@MainActivity, subItem.number, true)
                            }

                            holder.moreVert.setOnClickListener {
                                SubItemMoreBottomSheet(subItem).show(supportFragmentManager, null)
                            }
                        }
                    })
                }
            }
        })

        // The scroll is posted to the RecyclerView so it runs after the new list has been set up,
        // not before its first layout. With reverseLayout, position 0 brings the predictions card
        // at the bottom into view.
        airRv?.rv?.post(Runnable {
            airRv?.rv?.scrollToPosition(0)
        })
    }
}
