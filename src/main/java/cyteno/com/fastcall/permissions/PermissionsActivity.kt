/*
 * Starts the permission flow when the button is tapped and, once it succeeds, replaces the whole
 * back stack with the main screen. The helper exists only after the tap, so results that arrive
 * before it are dropped by the null-safe calls.
 */
package cyteno.com.fastcall.permissions

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import cyteno.com.fastcall.R
import cyteno.com.fastcall.main.MainActivity
import cyteno.com.fastcall.util.StartActivityHelper

class PermissionsActivity : AppCompatActivity() {

    private var permissionHelper: PermissionHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.permissions_activity)
        supportActionBar?.hide()

        findViewById<Button>(R.id.button).setOnClickListener {
            // The helper asks for the dialer role first and the permissions after it. The lambda
            // runs only when both are given.
            permissionHelper = PermissionHelper(this) {
                StartActivityHelper.clearStackAndStartActivity(this, MainActivity::class.java)
            }
        }
    }

    /**
     * Both callbacks must be forwarded: the role answer comes through onActivityResult and the
     * permission answer through this one.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        permissionHelper?.onActivityResult(requestCode, resultCode, data)
    }

}
