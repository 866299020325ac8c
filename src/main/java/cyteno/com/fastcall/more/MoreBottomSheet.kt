/*
 * Presents the same kind of menu as a bottom sheet over MainActivity, adding a Play Store rating
 * entry and a close button. onCreate records the host activity, and onCreateView inflates the
 * layout into the inherited fragmentView field before attaching listeners to it. Every action
 * listener starts its intent or helper call and then dismisses the sheet, so the menu closes as
 * soon as the user picks something. Close only dismisses.
 */
package cyteno.com.fastcall.more

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cyteno.com.fastcall.R
import cyteno.com.fastcall.main.MainActivity
import cyteno.com.fastcall.permissions.PermissionsActivity
import cyteno.com.fastcall.startup.StartupActivity
import cyteno.com.fastcall.util.FixedHeightBottomSheetDialogFragment
import cyteno.com.fastcall.util.PlayStoreHelper
import cyteno.com.fastcall.whatsnew.WhatsNewActivity

class MoreBottomSheet: FixedHeightBottomSheetDialogFragment() {

    /**
     * Filled in onCreate; the rate handler checks it for null before using it.
     */
    private var parentActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the sheet is attached to any activity other than MainActivity, or to
        // none.
        parentActivity = activity as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Stored in the inherited fragmentView field and returned at the end; the safe calls below
        // skip a listener when an id is missing from the layout.
        fragmentView = inflater.inflate(R.layout.more_fragment, container, false)

        fragmentView?.findViewById<View>(R.id.close)?.setOnClickListener {
            dismiss()
        }

        fragmentView?.findViewById<View>(R.id.share)?.setOnClickListener {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, ".\n.\n.\nFinally, a minimalist phone app which predicts who am I most likely to call at this moment!\n\nhttps://play.google.com/store/apps/details?id=com.example.fastcall\n.\n.\n.")
                type = "text/plain"
            }
            val shareIntent = Intent.createChooser(sendIntent, "Share using...")
            startActivity(shareIntent)
            // The chooser is started before dismiss, so the share request is sent while the
            // fragment is still attached.
            dismiss()
        }

        fragmentView?.findViewById<View>(R.id.rate)?.setOnClickListener {
            // Without a recorded MainActivity the tap does nothing and the sheet stays open.
            if (parentActivity == null) return@setOnClickListener
            PlayStoreHelper.openAppInPlayStore(parentActivity!!)
            dismiss()
        }

        fragmentView?.findViewById<View>(R.id.releaseNotes)?.setOnClickListener {
            // The host activity serves as the Context for building this and the following intents.
            startActivity(Intent(parentActivity, WhatsNewActivity::class.java))
            dismiss()
        }

        fragmentView?.findViewById<View>(R.id.about)?.setOnClickListener {
            startActivity(Intent(parentActivity, StartupActivity::class.java))
            dismiss()
        }

        fragmentView?.findViewById<View>(R.id.aboutPermissions)?.setOnClickListener {
            startActivity(Intent(parentActivity, PermissionsActivity::class.java))
            dismiss()
        }

        fragmentView?.findViewById<View>(R.id.policy)?.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://policies.example/FastCall.md"))
            startActivity(browserIntent)
            dismiss()
        }

        return fragmentView
    }

}
