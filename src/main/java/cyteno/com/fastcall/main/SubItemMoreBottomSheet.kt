/*
 * Shows a bottom sheet of actions for one saved entry, a name and number pair. The actions put the
 * number back into the host MainActivity's phone field, copy it to the clipboard or open its call
 * history. The entry is rebuilt lazily from the fragment arguments that the secondary constructor
 * writes, so a sheet the system recreates still shows the same entry. Every action dismisses the
 * sheet when it finishes.
 */
package cyteno.com.fastcall.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import android.widget.Toast
import cyteno.com.fastcall.R
import cyteno.com.fastcall.history.HistoryActivity
import cyteno.com.fastcall.model.SubItem
import cyteno.com.fastcall.util.FixedHeightBottomSheetDialogFragment

class SubItemMoreBottomSheet() : FixedHeightBottomSheetDialogFragment() {

    // The entry travels in the arguments, so the system can recreate the sheet after a rotation
    // or a restore.
    constructor(subItem: SubItem) : this() {
        arguments = Bundle().apply { putString("NAME", subItem.name); putString("NUMBER", subItem.number) }
    }

    private val subItem by lazy {
        // requireArguments throws if the no-argument constructor was used without setting
        // arguments. A missing key becomes an empty string, and an empty name sends display down
        // the number-as-title branch below.
        requireArguments().run { SubItem(name = getString("NAME") ?: "", number = getString("NUMBER") ?: "") }
    }

    private var parentActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // As in the other sheet, the host must be a MainActivity or this cast throws.
        parentActivity = activity as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.rv_sub_more_fragment, container, false)

        // Without a name, the number takes the title line and the second line is hidden
        if (subItem.name.isEmpty()) {
            fragmentView?.findViewById<TextView>(R.id.number)?.visibility = View.GONE
            fragmentView?.findViewById<TextView>(R.id.name)?.text = subItem.number
        } else {
            fragmentView?.findViewById<TextView>(R.id.number)?.visibility = View.VISIBLE
            fragmentView?.findViewById<TextView>(R.id.name)?.text = subItem.name
            fragmentView?.findViewById<TextView>(R.id.number)?.text = subItem.number
        }

        fragmentView?.findViewById<View>(R.id.close)?.setOnClickListener { dismiss() }

        fragmentView?.findViewById<View>(R.id.edit)?.setOnClickListener {
            // Replaces whatever the host's phone field holds with this entry's number.
            parentActivity?.findViewById<AutoCompleteTextView>(R.id.phoneNumber)?.setText(subItem.number)
            dismiss()
        }

        // The clip takes the entry name as its label and the number as its text, so an unnamed
        // entry gets an empty label.
        fragmentView?.findViewById<View>(R.id.copy)?.setOnClickListener {
            (activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(subItem.name, subItem.number))
            Toast.makeText(activity!!, "Number copied to clipboard", Toast.LENGTH_SHORT).show()
            dismiss()
        }

        fragmentView?.findViewById<View>(R.id.history)?.setOnClickListener {
            // Unlike the typed-number sheet, this one sends both the number and the name to the
            // history screen.
            startActivity(Intent(parentActivity, HistoryActivity::class.java)
                    .putExtra(HistoryActivity.NUMBER_INTENT_EXTRA, subItem.number)
                    .putExtra(HistoryActivity.NAME_INTENT_EXTRA, subItem.name))
            dismiss()
        }
        return fragmentView
    }

}
