// Stand-in for the kotlin-android-extensions plugin's synthetic view accessors, which do not exist
// for a Maven build: each view of main_activity.xml, looked up by id.
package kotlinx.android.synthetic.main.main_activity

import android.app.Activity
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import cyteno.com.fastcall.R

/**
 * Each access calls findViewById again, while the plugin's accessors cache a view once it has been
 * found for the activity.
 */
val Activity.call: View get() = findViewById(R.id.call)
val Activity.phoneNumber: AutoCompleteTextView get() = findViewById(R.id.phoneNumber)
val Activity.actions: View get() = findViewById(R.id.actions)
val Activity.contacts: View get() = findViewById(R.id.contacts)
val Activity.info: View get() = findViewById(R.id.info)
val Activity.smsInbox: View get() = findViewById(R.id.smsInbox)
val Activity.delete: View get() = findViewById(R.id.delete)
val Activity.whatsNewLayout: View get() = findViewById(R.id.whatsNewLayout)
val Activity.progress: View get() = findViewById(R.id.progress)
val Activity.progessLayout: View get() = findViewById(R.id.progessLayout)
val Activity.rvParentLayout: LinearLayout get() = findViewById(R.id.rvParentLayout)
