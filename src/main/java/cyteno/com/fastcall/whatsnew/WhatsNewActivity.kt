/*
 * Lists the release notes for the current build and records that build's version code so the notes
 * count as seen. onCreate stores the version, wires the back and store buttons, then feeds
 * ReleaseChecklist.getWhatsNewList() into an AirRv callback with one view type and one text row
 * per entry. The companion compares the stored version with the installed versionCode to decide
 * whether the notes are new.
 */
package cyteno.com.fastcall.whatsnew

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cyteno.com.airrecyclerview.AirRv
import cyteno.com.fastcall.R
import cyteno.com.fastcall.ReleaseChecklist
import cyteno.com.fastcall.util.Constants
import cyteno.com.fastcall.util.PlayStoreHelper
import cyteno.com.fastcall.util.SharedPreferencesUtil

class WhatsNewActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.whats_new_activity)
    supportActionBar?.hide()

    // This is written on every open, so isNewWhatsNewAvailable returns false afterwards until the
    // installed versionCode changes.
    SharedPreferencesUtil.put(this, Constants.LAST_KNOWN_VERSION, getCurrentLatestAppVersion(this))

    findViewById<ImageView>(R.id.backImageView).setOnClickListener {
      finish()
    }

    findViewById<Button>(R.id.button).setOnClickListener {
      PlayStoreHelper.openAppInPlayStore(this)
    }

    val whatsNewList = ReleaseChecklist.getWhatsNewList()

    AirRv(object : AirRv.Callback {
      override fun getAppContext(): Context? {
        return this@WhatsNewActivity
      }

      override fun getSize(): Int? {
        return whatsNewList.size
      }

      override fun getViewLayout(viewType: Int): Int? {
        return R.layout.whatsnew_item
      }

      // Every row uses view type 0, so getViewLayout ignores its argument and always inflates
      // whatsnew_item.
      override fun getViewType(position: Int): Int? {
        return 0
      }

      override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
        return CustomViewHolder(view)
      }

      override fun getBindView(
        viewHolder: RecyclerView.ViewHolder,
        viewType: Int,
        position: Int
      ) {
        (viewHolder as CustomViewHolder).apply {
          textView.text = whatsNewList[position]
        }
      }

      override fun getLayoutManager(): RecyclerView.LayoutManager? {
        return LinearLayoutManager(this@WhatsNewActivity)
      }

      override fun getParentLayoutViewGroup(): ViewGroup? {
        return findViewById<LinearLayout>(R.id.rvHolder)
      }
    })
  }

  class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textView: TextView = itemView.findViewById<TextView>(R.id.textView)
  }

  companion object {
    fun isNewWhatsNewAvailable(activity: Activity): Boolean {
      // With nothing stored, the default is 0. A first run with versionCode 12 compares 0 with 12
      // and returns true; once onCreate stores 12, it returns false.
      return getLastKnownAppVersion(activity) != getCurrentLatestAppVersion(activity)
    }

    fun getLastKnownAppVersion(activity: Activity): Int {
      return SharedPreferencesUtil.get(activity, Constants.LAST_KNOWN_VERSION, 0)
    }

    fun getCurrentLatestAppVersion(activity: Activity): Int {
      // Flag 0 requests no extra package details, and only versionCode is read.
      return activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
    }
  }
}
