/*
 * Follows a first start. The main screen finds onboarding not yet done, hands off to
 * StartupActivity and finishes. The startup button then opens the main screen in a new task with
 * the old stack cleared, and finishes too. What the button stored persists, so the next start of
 * the main screen skips onboarding and, lacking permissions here, goes to the permission screen.
 * The main looper is idled after each step because the hand-offs are only recorded then.
 */
package cyteno.com.fastcall

import android.content.Intent
import android.os.Looper
import android.widget.Button
import cyteno.com.fastcall.main.MainActivity
import cyteno.com.fastcall.permissions.PermissionsActivity
import cyteno.com.fastcall.startup.StartupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Test
    fun firstStartShowsOnboardingOnceAndItsButtonOpensMainWithAClearedStack() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(StartupActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)

        val startup = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        startup.findViewById<Button>(R.id.button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(startup).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Together the two flags leave the main screen alone in its task, so Back does not return
        // to onboarding.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(startup.isFinishing)

        // The flag is kept: the next start goes past onboarding (here on to the permissions).
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PermissionsActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
