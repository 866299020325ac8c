/*
 * Sends the user to this app's store listing, built from the package name.
 */
package cyteno.com.fastcall.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

class PlayStoreHelper {

    companion object {

        // Opens this app's page in the Play Store app, or on the web when no store app is there.
        fun openAppInPlayStore(activity: Activity) {
            val id = activity.packageName
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
            } catch (ex: ActivityNotFoundException) {
                activity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$id")))
            }
        }
    }

}
