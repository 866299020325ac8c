/*
 * Shows a bottom sheet of actions for the number typed into the host MainActivity's phone field:
 * SMS, WhatsApp, adding a contact, and opening the call history. The number is read once, when the
 * view is built, so an open sheet does not see later edits to that field. Each action dismisses
 * the sheet after it runs. Failures in the messaging and contact actions are swallowed, so the
 * user gets no error for them.
 */
package cyteno.com.fastcall.main

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import cyteno.com.fastcall.R
import cyteno.com.fastcall.history.HistoryActivity
import cyteno.com.fastcall.util.CallLogsHelper
import cyteno.com.fastcall.util.FixedHeightBottomSheetDialogFragment

class ActionsBottomSheet : FixedHeightBottomSheetDialogFragment() {

    private var parentActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the sheet to be shown from a MainActivity; any other host throws here.
        parentActivity = activity as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.actions_fragment, container, false)

        fragmentView?.findViewById<View>(R.id.close)?.setOnClickListener { dismiss() }

        // Captured once as a plain string, so every click handler below uses this same value.
        val number = parentActivity?.findViewById<AutoCompleteTextView>(R.id.phoneNumber)?.text.toString()

        fragmentView?.findViewById<TextView>(R.id.name)?.setText(number)

        fragmentView?.findViewById<View>(R.id.sms)?.setOnClickListener {
            try {
                CallLogsHelper.sendSms(activity!!, number)
            } catch (ex: Exception) {
            }
            dismiss()
        }

        fragmentView?.findViewById<View>(R.id.whatsApp)?.setOnClickListener {
            try {
                CallLogsHelper.sendWhatsApp(activity!!, number, true)
            } catch (ex: Exception) {
            }
            dismiss()
        }

        fragmentView?.findViewById<View>(R.id.add)?.setOnClickListener {
            try {
                // An empty number returns before dismiss, so the sheet stays open and no insert
                // screen is started.
                if (number.isEmpty())
                    return@setOnClickListener
                val intent = Intent(Intent.ACTION_INSERT)
                intent.type = ContactsContract.RawContacts.CONTENT_TYPE
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number)
                startActivity(intent)
            } catch (ex: Exception) {
            }
            dismiss()
        }

        fragmentView?.findViewById<View>(R.id.history)?.setOnClickListener {
            // Only the number is passed here, with no name extra for the history screen.
            startActivity(Intent(parentActivity, HistoryActivity::class.java).putExtra(HistoryActivity.NUMBER_INTENT_EXTRA, number))
            dismiss()
        }
        return fragmentView
    }

}
