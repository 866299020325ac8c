/*
 * Replaces the whole current task with a new activity, so the user cannot navigate back to earlier
 * screens.
 */
package cyteno.com.fastcall.util

import android.app.Activity
import android.content.Intent

class StartActivityHelper {
    companion object {
        fun <T : Activity> clearStackAndStartActivity(
            activity: Activity, newActivity: Class<T>
        ) {
            val nextActivityIntent = Intent(activity, newActivity)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(nextActivityIntent)
            // The caller is also finished explicitly.
            activity.finish()
        }
    }
}
