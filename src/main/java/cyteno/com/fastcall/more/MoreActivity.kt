/*
 * Shows a full-screen menu of app actions with the action bar hidden. In onCreate each layout row
 * gets a click listener: the back image finishes the activity, share opens a system chooser for a
 * plain-text message, the about, permissions and what's-new rows start their own activities, and
 * the policy row opens a web page. No state is kept between clicks, so the rows work independently
 * in any order.
 */
package cyteno.com.fastcall.more

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cyteno.com.fastcall.R
import cyteno.com.fastcall.permissions.PermissionsActivity
import cyteno.com.fastcall.startup.StartupActivity
import cyteno.com.fastcall.whatsnew.WhatsNewActivity

class MoreActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.more_activity)

        // Assumes the theme supplies an action bar; if supportActionBar is null, the !! throws.
        supportActionBar!!.hide()

        findViewById<ImageView>(R.id.backImageView).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.share).setOnClickListener {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, ".\n.\n.\nFinally, a minimalist phone app which predicts who am I most likely to call at this moment!\n\nhttps://play.google.com/store/apps/details?id=com.example.fastcall\n.\n.\n.")
                type = "text/plain"
            }
            // Wrapping the send intent in a chooser shows the app picker every time instead of
            // reusing a remembered default.
            val shareIntent = Intent.createChooser(sendIntent, "Share using...")
            startActivity(shareIntent)
        }

        findViewById<LinearLayout>(R.id.about).setOnClickListener {
            startActivity(Intent(this@MoreActivity, StartupActivity::class.java))
        }
        // The version label is set in code here and replaces whatever text the layout gives this
        // view.
        findViewById<TextView>(R.id.aboutTextView).text = "About this app (v.1.14)"

        findViewById<LinearLayout>(R.id.permissions).setOnClickListener {
            startActivity(Intent(this@MoreActivity, PermissionsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.policy).setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://policies.example/FastCall.md"))
            startActivity(browserIntent)
        }

        findViewById<LinearLayout>(R.id.whatsnew).setOnClickListener {
            startActivity(Intent(this@MoreActivity, WhatsNewActivity::class.java))
        }
    }

}
