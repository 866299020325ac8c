/*
 * Helpers shared by the Robolectric tests. They put the app in the state of a user who is past
 * onboarding, start MainActivity and wait for its lists to load, and work out call times and the
 * day labels the main screen should show for them. They also find, click and follow views and
 * started activities. The view lookups and clicks act on a MainActivity that startMain has
 * returned, and click idles the main looper so that the click's effects have happened before the
 * test checks them.
 */
package cyteno.com.fastcall

import android.telecom.TelecomManager
import android.view.View
import cyteno.com.fastcall.host.Host
import cyteno.com.fastcall.main.MainActivity
import cyteno.com.fastcall.permissions.PermissionHelper
import cyteno.com.fastcall.util.Constants
import cyteno.com.fastcall.util.SharedPreferencesUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A user who has onboarded, made the app the default phone app and granted its permissions. */
fun readyUser() {
    val app = RuntimeEnvironment.getApplication()
    SharedPreferencesUtil.put(app, Constants.IS_ONBOARDING_COMPLETE, true)
    // ShadowTelecomManager then reports this app as the default dialer package, so a role check
    // passes without any prompt.
    shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(app.packageName)
    // Grants every permission in PermissionHelper.permissionsArray at once, so permission checks
    // succeed and no request dialog is needed.
    shadowOf(app).grantPermissions(*PermissionHelper.permissionsArray)
}

/** MainActivity started by [controller] as the launcher starts it, once its calls and contacts are loaded. */
fun startMain(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity {
    val main = controller.setup().get()
    // Host.idleUntil idles the main looper repeatedly and fails after ten seconds, so a main
    // screen that never hides its progress layout makes the test fail here rather than hang.
    Host.idleUntil { main.findViewById<View>(R.id.progessLayout).visibility == View.GONE }
    return main
}

/** Minutes from now back to [daysAgo] days before today, at 10 in the morning (never today). */
fun minutesAgoOnDay(daysAgo: Int): Long {
    // Only the hour and minute are cleared, so this "midnight" keeps the current seconds and
    // milliseconds; the integer division below drops them again.
    val midnight = java.util.Calendar.getInstance().apply {
        set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
    }
    val minutesToday = (System.currentTimeMillis() - midnight.timeInMillis) / 60_000
    // Midnight minus 14 hours is 10:00 the day before, and each further day adds 1440. For
    // example, at 15:30 with daysAgo 2, 930 + 1440 + 840 = 3210 minutes, which reaches back to
    // 10:00 two days before today.
    return minutesToday + (daysAgo - 1) * 1440L + 14 * 60
}

/** The day label that the main screen gives a call [minutesAgo] minutes before now. */
fun dayLabel(minutesAgo: Long): String = java.text.SimpleDateFormat("d MMM")
    .format(System.currentTimeMillis() - minutesAgo * 60_000).uppercase()

/** The shown TextView under [root] whose text is [text]. */
fun findText(root: View, text: String): android.widget.TextView =
    allViews(root).filterIsInstance<android.widget.TextView>().first { it.isShown && it.text.toString() == text }

/**
 * Lists the view itself before its children and then walks each child's subtree in child order.
 * findText therefore picks the earliest match in a depth-first walk, and throws when no shown
 * TextView matches.
 */
fun allViews(view: View): List<View> = listOf(view) +
    if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

/** The call row of the main list that shows [text]. */
fun rowOf(main: MainActivity, text: String): View =
    generateSequence(findText(main.findViewById(R.id.rvParentLayout), text) as View) { it.parent as? View }
        .first { it.id == R.id.parentLayout }

fun click(view: View) {
    view.performClick()
    // Runs whatever the click posted to the main looper before returning, so the test sees its
    // effects, such as a started activity.
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

/** The next activity that [activity] started, or null. */
fun started(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity
