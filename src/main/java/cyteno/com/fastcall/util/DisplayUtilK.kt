/*
 * Sets a view's height to a fraction of the display height given by
 * DisplayUtil.getDisplayHeightWidth. The work is posted to the view's message queue, and a null
 * activity, view, display size or layout params leaves the view as it was.
 */
package cyteno.com.fastcall.util

import android.app.Activity
import android.view.View

class DisplayUtilK {

    companion object {

        fun setViewHeightWrtDisplayRatio(activity: Activity?, view: View?, ratio: Float) {
            if (activity == null || view == null) {
                return
            }
            view.post {
                val displayHeightWidth = DisplayUtil.getDisplayHeightWidth(activity)
                displayHeightWidth?.run {
                    // A ratio of 0.4 on a 2000 px display gives 800; the result is truncated
                    // toward zero.
                    val newHeight = (ratio * this.height).toInt()
                    view.layoutParams?.run {
                        this.height = newHeight
                        // Assigning the params back, rather than only changing them, makes the
                        // view request a new layout so the height takes effect.
                        view.layoutParams = this
                    }
                }
            }
        }

    }

}
