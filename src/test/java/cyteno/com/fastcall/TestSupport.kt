package cyteno.com.fastcall

import android.content.Intent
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

/** A user who has onboarded, made the app the default phone app and granted its permissions. */
fun readyUser() {
    val app = RuntimeEnvironment.getApplication()
    SharedPreferencesUtil.put(app, Constants.IS_ONBOARDING_COMPLETE, true)
    shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(app.packageName)
    shadowOf(app).grantPermissions(*PermissionHelper.permissionsArray)
}

/** MainActivity started as the launcher (or [intent]) starts it, once its calls and contacts are loaded. */
fun startMain(intent: Intent? = null): MainActivity {
    val main = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
    else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()
    Host.idleUntil { main.findViewById<View>(R.id.progessLayout).visibility == View.GONE }
    return main
}

fun shownText(view: View) = Host.visibleText(view)
