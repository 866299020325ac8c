/*
 * Walks an activity through becoming the default dialer and then granting call-log, phone and
 * contacts permissions, calling onSuccess once both steps pass. Creating the helper starts the
 * flow: if the app already is the default dialer, it requests permissions through AirPermissions
 * at once; otherwise it launches the system screen for changing the dialer. The host activity must
 * forward onActivityResult and onRequestPermissionsResult here, because both replies arrive there.
 * A refusal at either step finishes the activity.
 */
package cyteno.com.fastcall.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telecom.TelecomManager
import android.widget.Toast
import cyteno.com.airpermissions.AirPermissions

class PermissionHelper(val activity: Activity,
                       val onSuccess: (() -> Unit)?) {

    companion object {

        /**
         * Request code that identifies the change-dialer reply in onActivityResult.
         */
        private const val DEFAULT_DIALER = 102

        val permissionsArray = arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS)

        // Checks whether this app is the default dialer (always true below API 23)
        fun isDefaultDialer(activity: Activity): Boolean {
            if (Build.VERSION.SDK_INT < 23) return true
            val telecomManager = activity.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            return activity.packageName == telecomManager.defaultDialerPackage
        }

    }

    /**
     * Stays null until checkIfPermissionsGranted runs, so permission results that arrive before
     * then are ignored.
     */
    var airPermission: AirPermissions? = null

    init {
        if (isDefaultDialer(activity)) {
            checkIfPermissionsGranted()
        } else {
            activity.startActivityForResult(Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                .putExtra(
                    TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                    activity.packageName),
                DEFAULT_DIALER)
        }
    }

    private fun checkIfPermissionsGranted() {
        airPermission = AirPermissions(activity, permissionsArray, object: AirPermissions.Callbacks {
            // Shows a toast, opens the app's permission settings and finishes the activity, since
            // the system will no longer show the request dialog.
            override fun onAnyPermissionPermanentlyDenied() {
                Toast.makeText(activity, "Please enable permissions from settings before using the app",
                    Toast.LENGTH_LONG).show()
                AirPermissions.openAppPermissionSettings(activity)
                activity.finish()
            }

            override fun onSuccess() {
                onSuccess?.invoke()
            }

            override fun onFailure() {
                Toast.makeText(activity, "Cannot proceed as permissions not granted", Toast.LENGTH_LONG).show()
                activity.finish()
            }
        })
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        airPermission?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes are ignored here and left to the host activity.
        if (requestCode == DEFAULT_DIALER) {
            if (resultCode == Activity.RESULT_OK) {
                checkIfPermissionsGranted()
            } else {
                // Declining the default-dialer request closes the activity without asking for
                // permissions.
                activity.finish()
            }
        }
    }

}
