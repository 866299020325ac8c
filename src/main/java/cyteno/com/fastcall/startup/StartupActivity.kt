/*
 * Shows the startup screen with its action bar hidden and waits for its one button. A tap saves
 * the onboarding-complete flag in shared preferences and then opens MainActivity through
 * StartActivityHelper.
 */
package cyteno.com.fastcall.startup

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import cyteno.com.fastcall.R
import cyteno.com.fastcall.main.MainActivity
import cyteno.com.fastcall.util.Constants
import cyteno.com.fastcall.util.SharedPreferencesUtil
import cyteno.com.fastcall.util.StartActivityHelper

class StartupActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.startup_activity)

        supportActionBar?.hide()

        findViewById<Button>(R.id.button).setOnClickListener {
            // The flag is written before MainActivity is opened, so anything that reads it
            // afterwards sees onboarding as done.
            SharedPreferencesUtil.put(this, Constants.IS_ONBOARDING_COMPLETE, true)
            StartActivityHelper.clearStackAndStartActivity(this, MainActivity::class.java)
        }
    }

}
