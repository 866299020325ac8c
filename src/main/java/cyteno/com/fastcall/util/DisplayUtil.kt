/*
 * Returns the display's size in pixels from the activity's resources, with width first, as Size
 * expects.
 */
package cyteno.com.fastcall.util

import android.app.Activity
import android.util.Size

class DisplayUtil {

    companion object {

        fun getDisplayHeightWidth(activity: Activity): Size? {
            val metrics = activity.resources.displayMetrics
            return Size(metrics.widthPixels, metrics.heightPixels)
        }
    }

}
