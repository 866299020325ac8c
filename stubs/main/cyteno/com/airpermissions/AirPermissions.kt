// Stand-in for the AirPermissions library (not served): written from this app's callers. It
// requests the permissions not yet granted and reports the outcome to its Callbacks.
package cyteno.com.airpermissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class AirPermissions(
    private val activity: Activity,
    private val permissions: Array<String>,
    private val callbacks: Callbacks
) {

    interface Callbacks {
        fun onSuccess()
        fun onFailure()
        fun onAnyPermissionPermanentlyDenied()
    }

    companion object {
        private const val REQUEST_CODE = 4242

        fun areAllPermissionsGranted(context: Context, permissions: Array<String>): Boolean =
            permissions.all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }

        fun openAppPermissionSettings(activity: Activity) {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.packageName, null))
            )
        }
    }

    init {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            callbacks.onSuccess()
        } else {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        val denied = permissions.filterIndexed { i, _ ->
            grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED
        }
        when {
            denied.isEmpty() && areAllPermissionsGranted(activity, this.permissions) -> callbacks.onSuccess()
            // No rationale to show after a denial means the user chose "don't ask again".
            denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                callbacks.onAnyPermissionPermanentlyDenied()
            else -> callbacks.onFailure()
        }
    }
}
