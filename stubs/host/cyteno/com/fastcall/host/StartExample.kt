// The start example: plays the host's part for one run of the app as a new user runs it. It fills
// the provider stand-ins from stubs/sample.tsv (or the file given as -Dsample=...), launches the
// launcher activity, starts each activity that the app asks for, allows the dialer role and the
// permissions, taps the onboarding and permissions buttons, and prints each screen's text.
// Run it with `mvn -B -q -Pstart test`; it is no part of the test run.
package cyteno.com.fastcall.host

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.telecom.TelecomManager
import android.view.View
import android.widget.Button
import cyteno.com.fastcall.R
import cyteno.com.fastcall.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class StartExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Host.registerProviders()
        Host.loadSample(File(System.getProperty("sample") ?: "stubs/sample.tsv"))

        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            if (activity is MainActivity && !activity.isFinishing) {
                Host.idleUntil { activity.findViewById<View>(R.id.progessLayout).visibility != View.VISIBLE }
            } else {
                Host.idleUntil { true }
            }
            println("== ${type.simpleName}")
            Host.visibleText(activity.window.decorView).forEach { println("  $it") }
            if (!activity.isFinishing) {
                activity.findViewById<Button>(R.id.button)?.let {
                    println("  [tap ${it.text}]")
                    it.performClick()
                    answerPrompts(activity)
                }
            }
            // The app's own screens go on; the system's (the dialer role's prompt) were answered.
            intent = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.packageName == app.packageName }
        }
    }

    /** Allows the dialer role and then each permission that the activity asks for. */
    private fun answerPrompts(activity: Activity) {
        val shadow = shadowOf(activity)
        shadow.peekNextStartedActivityForResult()?.let { request ->
            if (request.intent.action == TelecomManager.ACTION_CHANGE_DEFAULT_DIALER) {
                shadow.nextStartedActivityForResult
                println("  [allow: default phone app]")
                shadowOf(activity.getSystemService(TelecomManager::class.java))
                    .setDefaultDialerPackage(activity.packageName)
                shadow.receiveResult(request.intent, Activity.RESULT_OK, null)
            }
        }
        shadow.lastRequestedPermission?.let { request ->
            println("  [allow: ${request.requestedPermissions.joinToString()}]")
            shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        Host.idleUntil { true }
    }
}
