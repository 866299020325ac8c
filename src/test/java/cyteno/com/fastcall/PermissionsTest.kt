/*
 * Walks PermissionsActivity through its two prompts in order. The button first asks for the
 * default dialer role, and only after that is granted does it request call log, phone and contacts
 * together. Each helper answers one prompt the way the system would. It first changes
 * Robolectric's shadow state (default dialer package, granted permissions), then delivers the
 * matching result, so both agree. Four outcomes are covered: everything given opens the main
 * screen, a declined role closes before any permission request, a denial with a rationale closes
 * with a toast, and a denial without one opens the app's settings.
 */
package cyteno.com.fastcall

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import android.telecom.TelecomManager
import android.view.View
import android.widget.Button
import cyteno.com.fastcall.host.Host
import cyteno.com.fastcall.main.MainActivity
import cyteno.com.fastcall.permissions.PermissionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by tapTheButton. The helpers and the asserts all work on this one instance.
     */
    private lateinit var screen: PermissionsActivity

    private fun tapTheButton() {
        // A fresh screen for each test; the tap is what creates the permission helper.
        screen = Robolectric.buildActivity(PermissionsActivity::class.java).setup().get()
        screen.findViewById<Button>(R.id.button).performClick()
    }

    /** Answers the dialer role prompt that the button opened. */
    private fun answerRole(allow: Boolean) {
        tapTheButton()
        // The tap starts the role request for a result. No permission has been requested yet.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, request.intent.action)
        // Allowing makes this package the default dialer before the result arrives, as the system
        // would.
        if (allow) shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(app.packageName)
        shadowOf(screen).receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** Answers the permission prompt: every permission granted but [denied]. */
    private fun answerPermissions(denied: String? = null) {
        // The single permission request made after the role. It must ask for exactly these three
        // permissions, in this order.
        val request = shadowOf(screen).lastRequestedPermission
        val perms = request.requestedPermissions
        assertEquals(listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS), perms.toList())
        // The shadow grants and the result array must agree, so the denied permission is left out
        // of both.
        shadowOf(app).grantPermissions(*perms.filter { it != denied }.toTypedArray())
        screen.onRequestPermissionsResult(request.requestCode, perms, IntArray(perms.size) {
            if (perms[it] == denied) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED
        })
        // Idles so the activity started from the result is recorded before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun roleAndAllPermissionsGivenOpensMain() {
        answerRole(allow = true)
        answerPermissions()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun roleDeclinedClosesTheScreen() {
        answerRole(allow = false)
        assertTrue(screen.isFinishing)
        // Declining the role stops the flow before any permission is requested.
        assertEquals(null, shadowOf(screen).lastRequestedPermission)
    }

    @Test
    fun aPermissionDeniedClosesWithItsToast() {
        answerRole(allow = true)
        // A rationale that is still allowed means the user can be asked again, so the screen only
        // shows its toast and closes.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true)
        answerPermissions(denied = Manifest.permission.CALL_PHONE)
        assertEquals("Cannot proceed as permissions not granted", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aPermanentDenialOpensTheAppSettings() {
        answerRole(allow = true)
        // READ_CONTACTS gets no rationale flag, so the denial counts as permanent and this
        // package's details page in Settings opens.
        answerPermissions(denied = Manifest.permission.READ_CONTACTS)
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.data.toString())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun mainWithRoleAndPermissionsLoadsItsListInsteadOfLeaving() {
        // With role and permissions ready, the main screen stays open and fills its list from the
        // log.
        readyUser()
        Host.registerProviders()
        Host.addCall("12345", "Asha", 2, 5)
        val main = startMain()
        assertFalse(main.isFinishing)
        assertTrue(Host.visibleText(main.findViewById<View>(R.id.rvParentLayout)).contains("Asha"))
    }
}
