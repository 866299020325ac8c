/*
 * Exercises the bottom sheets of the main screen and the screens they lead to. These are the
 * actions sheet for a typed number, each row's more sheet, call history, the info sheet, the More
 * screen and the what's new banner. A sheet is found as the first DialogFragment held by the
 * fragment manager after its opener is tapped. Every tap on a sheet entry must dismiss the sheet
 * and start one intent, which the test then inspects. Setup marks the user ready and registers
 * providers, and the tall screen lets every row lay out.
 */
package cyteno.com.fastcall

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.provider.CallLog
import android.provider.ContactsContract
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import cyteno.com.fastcall.confirm_whatsapp.ConfirmWhatsappActivity
import cyteno.com.fastcall.history.HistoryActivity
import cyteno.com.fastcall.host.Host
import cyteno.com.fastcall.main.MainActivity
import cyteno.com.fastcall.more.MoreActivity
import cyteno.com.fastcall.permissions.PermissionsActivity
import cyteno.com.fastcall.startup.StartupActivity
import cyteno.com.fastcall.util.Constants
import cyteno.com.fastcall.util.SharedPreferencesUtil
import cyteno.com.fastcall.whatsnew.WhatsNewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SheetsAndScreensTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The address that every policy entry must open, compared as text.
     */
    private val policy = "https://policies.example/FastCall.md"

    @Before
    fun setUp() {
        readyUser()
        Host.registerProviders()
    }


    /** The sheet that [opener] shows on [main], or null when none is shown. */
    private fun sheet(main: MainActivity, opener: View): View? {
        click(opener)
        // Null when the opener shows nothing, as the actions button does when the field is empty.
        return main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull()?.view
    }

    /** Taps [id] on the sheet that [opener] shows, checks that the sheet closed, and returns what started. */
    private fun tapOnSheet(main: MainActivity, opener: () -> View, id: Int): Intent? {
        // The opener is looked up again through the lambda each time, after any earlier taps.
        click(sheet(main, opener())!!.findViewById(id))
        // Every entry must dismiss its sheet. Otherwise firstOrNull would find the old sheet on
        // the next lookup.
        assertTrue(main.supportFragmentManager.fragments.none { it is DialogFragment })
        return started(main)
    }

    @Test
    fun actionsSheetOffersSmsWhatsAppAddAndHistoryForTheTypedNumber() {
        val main = startMain()
        // With the field empty, the actions button shows no sheet.
        assertNull(sheet(main, main.findViewById(R.id.actions)))

        main.findViewById<AutoCompleteTextView>(R.id.phoneNumber).setText("+91 98765 43210")
        val actions = { main.findViewById<View>(R.id.actions) }
        val shown = sheet(main, actions())!!
        // With no contact name, the sheet's title is the typed number.
        assertEquals("+91 98765 43210", shown.findViewById<TextView>(R.id.name).text.toString())
        click(shown.findViewById(R.id.close))

        // SMS keeps the number as typed.
        assertEquals("sms:+91 98765 43210", tapOnSheet(main, actions, R.id.sms)!!.data!!.let { "${it.scheme}:${it.schemeSpecificPart}" })
        // WhatsApp goes to confirmation with spaces stripped and +91 in front.
        assertEquals("+919876543210", tapOnSheet(main, actions, R.id.whatsApp)!!.getStringExtra("NUMBER"))
        val add = tapOnSheet(main, actions, R.id.add)!!
        assertEquals(Intent.ACTION_INSERT, add.action)
        // Adding starts a contact insert with the number prefilled.
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, add.type)
        assertEquals("+91 98765 43210", add.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        val history = tapOnSheet(main, actions, R.id.history)!!
        assertEquals(HistoryActivity::class.java.name, history.component!!.className)
        // History opened for a typed number gets the NUMBER extra as typed.
        assertEquals("+91 98765 43210", history.getStringExtra("NUMBER"))
    }

    @Test
    fun aRowsMoreSheetEditsCopiesAndOpensHistory() {
        // A call with a null name, so its sheet shows the number in place of a name.
        Host.addCall("02240001234", null, 3, 0)
        Host.addCall("+91 98765 43210", "Asha", 2, 0)
        // The controller is kept so the activity can be recreated at the end.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val main = startMain(controller)
        val more = { rowOf(main, "Asha").findViewById<View>(R.id.moreVert) }
        val named = sheet(main, more())!!
        assertEquals(listOf("Asha", "+91 98765 43210"), Host.visibleText(named).take(2))
        click(named.findViewById(R.id.close))
        val nameless = sheet(main, rowOf(main, "02240001234").findViewById(R.id.moreVert))!!
        // The nameless sheet shows its number once, as the title, so the next text is the Edit
        // entry.
        assertEquals(listOf("02240001234", "Edit"), Host.visibleText(nameless).take(2))
        click(nameless.findViewById(R.id.close))

        // Edit puts the row's number into the field as stored.
        tapOnSheet(main, more, R.id.edit)
        assertEquals("+91 98765 43210", main.findViewById<AutoCompleteTextView>(R.id.phoneNumber).text.toString())
        tapOnSheet(main, more, R.id.copy)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // Copy puts the stored number on the clipboard and confirms with a toast.
        assertEquals("+91 98765 43210", clip.getItemAt(0).text)
        assertEquals("Number copied to clipboard", ShadowToast.getTextOfLatestToast())
        val history = tapOnSheet(main, more, R.id.history)!!
        assertEquals(HistoryActivity::class.java.name, history.component!!.className)
        // From a row, history gets both NAME and NUMBER.
        assertEquals("Asha", history.getStringExtra("NAME"))
        assertEquals("+91 98765 43210", history.getStringExtra("NUMBER"))

        // The open sheet comes back with its entry when the screen is rotated.
        sheet(main, more())
        // recreate() rebuilds the activity. The fragment manager restores the open DialogFragment,
        // which must still show the same row's name and number.
        val restored = controller.recreate().get().supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        assertEquals(listOf("Asha", "+91 98765 43210"), Host.visibleText(restored.view!!).take(2))
    }

    private fun history(number: String, name: String? = null): HistoryActivity {
        // The name defaults to null, so the screen can be opened for a number alone.
        val intent = Intent(app, HistoryActivity::class.java).putExtra("NUMBER", number).putExtra("NAME", name)
        val screen = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
        // History loads asynchronously, so reading waits until the progress layout is GONE.
        Host.idleUntil { screen.findViewById<View>(R.id.progressLayout).visibility == View.GONE }
        return screen
    }

    @Test
    fun historyListsTheCallsOfOneNumberInAnyFormByDateNewestFirst() {
        // Durations are in seconds: 3725 is 3600 + 120 + 5, shown as 1h 2m 5s, and 65 shows as 1m
        // 5s. The other number's call must stay out.
        Host.addCall("+91 98765 43210", "Asha", CallLog.Calls.INCOMING_TYPE, 0, 3725)
        Host.addCall("9876543210", "Asha", CallLog.Calls.MISSED_TYPE, minutesAgoOnDay(1), 0)
        Host.addCall("9876543210", "Asha", CallLog.Calls.OUTGOING_TYPE, minutesAgoOnDay(1) + 1, 65)
        Host.addCall("1111111111", "Ravi", CallLog.Calls.OUTGOING_TYPE, 0, 30)
        // The spaced query matches both +91 98765 43210 and 9876543210.
        val screen = history("98765 43210", "Asha")

        val now = System.currentTimeMillis()
        val yesterday = now - minutesAgoOnDay(1) * 60_000
        // Each day gets one date heading, then each call's time and its duration unless that is
        // zero. Yesterday's calls run newest first, the second a minute earlier.
        assertEquals(listOf(HistoryActivity.getFormattedDate(now), HistoryActivity.getFormattedTime(now), "1h 2m 5s",
            HistoryActivity.getFormattedDate(yesterday), HistoryActivity.getFormattedTime(yesterday),
            HistoryActivity.getFormattedTime(yesterday - 60_000), "1m 5s"),
            Host.visibleText(screen.findViewById(R.id.rvHolder)))
        val icons = allViews(screen.findViewById(R.id.rvHolder)).filter { it.id == R.id.historyImageView }
            .map { it as ImageView }
        // Icons follow the call type: received, missed, made.
        assertEquals(listOf(R.drawable.ic_call_received_black_24dp, R.drawable.ic_call_missed_black_24dp, R.drawable.ic_call_made_black_24dp),
            icons.map { shadowOf(it.drawable).createdFromResId })
        // Only the missed call is tinted, red with SRC_IN.
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(app, R.color.red), PorterDuff.Mode.SRC_IN), icons[1].colorFilter)

        // A number with no calls leaves the list empty.
        assertEquals(emptyList<String>(), Host.visibleText(history("5550000").findViewById(R.id.rvHolder)))
    }

    @Test
    fun moreSheetSharesRatesAndOpensNotesAboutPermissionsAndPolicy() {
        val main = startMain()
        val info = { main.findViewById<View>(R.id.info) }
        // Share wraps an ACTION_SEND text in a chooser.
        val share = tapOnSheet(main, info, R.id.share)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val send = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("predicts who am I most likely to call"))
        // Rate opens the store through the market: scheme with this package's id.
        assertEquals("market://details?id=cyteno.com.fastcall", tapOnSheet(main, info, R.id.rate)!!.data.toString())
        assertEquals(WhatsNewActivity::class.java.name, tapOnSheet(main, info, R.id.releaseNotes)!!.component!!.className)
        assertEquals(StartupActivity::class.java.name, tapOnSheet(main, info, R.id.about)!!.component!!.className)
        assertEquals(PermissionsActivity::class.java.name, tapOnSheet(main, info, R.id.aboutPermissions)!!.component!!.className)
        assertEquals(policy, tapOnSheet(main, info, R.id.policy)!!.data.toString())
    }

    @Test
    fun moreScreenShowsTheVersionAndOpensEachEntry() {
        // getActivityInfo throws if MoreActivity is not declared, failing the test before the
        // screen is built.
        app.packageManager.getActivityInfo(ComponentName(app, MoreActivity::class.java), 0)
        val screen = Robolectric.buildActivity(MoreActivity::class.java).setup().get()
        // The title carries the app's version name.
        assertEquals("About this app (v.1.14)", screen.findViewById<TextView>(R.id.aboutTextView).text)
        fun tap(id: Int): Intent { click(screen.findViewById(id)); return started(screen) }
        assertEquals(Intent.ACTION_CHOOSER, tap(R.id.share).action)
        assertEquals(StartupActivity::class.java.name, tap(R.id.about).component!!.className)
        assertEquals(PermissionsActivity::class.java.name, tap(R.id.permissions).component!!.className)
        assertEquals(policy, tap(R.id.policy).data.toString())
        assertEquals(WhatsNewActivity::class.java.name, tap(R.id.whatsnew).component!!.className)
        // The back arrow finishes the screen.
        click(screen.findViewById(R.id.backImageView))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun whatsNewBannerShowsUntilTheNotesOfThisVersionAreSeen() {
        // The controller is kept so the activity can be paused and resumed at the end.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val banner = main.findViewById<View>(R.id.whatsNewLayout)
        // The banner shows before the notes of this version have been seen.
        assertEquals(View.VISIBLE, banner.visibility)
        click(banner)
        val notes = Robolectric.buildActivity(WhatsNewActivity::class.java, started(main)).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(ReleaseChecklist.getWhatsNewList(), Host.visibleText(notes.findViewById(R.id.rvHolder)))
        // Opening the notes writes LAST_KNOWN_VERSION, the value that later hides the banner.
        assertEquals(14, SharedPreferencesUtil.get(app, Constants.LAST_KNOWN_VERSION, 0))
        // The notes screen's button opens the store listing.
        click(notes.findViewById(R.id.button))
        assertEquals("market://details?id=cyteno.com.fastcall", started(notes).data.toString())

        // The banner is checked again on resume, so a pause and resume picks up the stored value
        // without a new activity.
        controller.pause().resume()
        assertEquals(View.GONE, banner.visibility)
    }
}
