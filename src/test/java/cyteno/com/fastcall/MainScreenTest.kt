/*
 * Drives MainActivity end to end under Robolectric on a tall screen so the whole list lays out and
 * its text can be read. Each test marks the user ready and registers providers. It then seeds
 * calls or contacts through Host, starts the main screen, and reads the visible text or the intent
 * that was started. The tests cover the day-grouped list with its Show more step, the predictions
 * card, dialing, contact suggestions and picking, SMS, and the WhatsApp confirmation.
 */
package cyteno.com.fastcall

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import cyteno.com.fastcall.confirm_whatsapp.ConfirmWhatsappActivity
import cyteno.com.fastcall.host.Host
import cyteno.com.fastcall.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class MainScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Must run before any MainActivity starts. Otherwise the screen leaves for onboarding or
        // permissions, as the onboarding and permissions tests show.
        readyUser()
        Host.registerProviders()
    }

    /**
     * All visible text of the list in screen order, so cards and day labels can be matched by
     * position.
     */
    private fun list(main: MainActivity) = Host.visibleText(main.findViewById(R.id.rvParentLayout))
    private fun field(main: MainActivity) = main.findViewById<AutoCompleteTextView>(R.id.phoneNumber)

    @Test
    fun recentCallsAreGroupedByDayNewestFirstAndShowMoreAddsOlderCalls() {
        // Two calls today from 111 of different types collapse into one row. 333 has an empty
        // name, so its number stands in. 444, ten days back, lies past the first page.
        Host.addCall("111", "Asha", 2, 0)
        Host.addCall("111", "Asha", 1, 0)
        Host.addCall("222", "Ravi", 2, minutesAgoOnDay(1))
        Host.addCall("333", "", 3, minutesAgoOnDay(3))
        Host.addCall("444", "Old", 2, minutesAgoOnDay(10))
        val main = startMain()

        val labels = listOf("TODAY", dayLabel(minutesAgoOnDay(1)), dayLabel(minutesAgoOnDay(3)))
        val shown = list(main)
        // Day labels run newest first, below the predictions card.
        assertEquals(labels, shown.filter { it in labels })
        // Below the predictions card: each name or number once per day, and the old call absent.
        assertEquals(listOf("Asha", "Ravi", "333"),
            shown.drop(shown.indexOf("TODAY")).filter { it in listOf("Asha", "Ravi", "333", "Old") })

        // Show more loads asynchronously, so the test waits for the progress view to become GONE
        // before reading.
        click(findText(main.findViewById(R.id.rvParentLayout), "Show more"))
        Host.idleUntil { main.findViewById<View>(R.id.progress).visibility == View.GONE }
        val all = list(main)
        assertTrue(all.containsAll(listOf("Old", dayLabel(minutesAgoOnDay(10)))))
        // Once everything is loaded, the button is not offered again.
        assertFalse(all.contains("Show more"))
    }

    @Test
    fun predictionsShowTheNumbersCalledAroundThisTimeMostFrequentFirst() {
        val main = startMain()
        // With no calls, the card's title carries the empty-state sentence.
        assertEquals("You're unlikely to call anyone at this time : PREDICTIONS", list(main).first())

        // Offsets are minutes before now. 111 is ten minutes off yesterday's time. 222 is within
        // twenty minutes twice, one call of each type, so type does not matter. 333 is right on
        // three days back. 444 is ninety minutes off and left out.
        Host.addCall("111", "Asha", 2, 1440 + 10)
        Host.addCall("222", "Ravi", 2, 2880 - 10)
        Host.addCall("222", "Ravi", 1, 1440 - 20)
        Host.addCall("333", "Meera", 2, 4320)
        Host.addCall("444", "Late", 2, 1440 + 90)
        // getData reloads the data, because the screen already read the log while it was empty.
        main.getData()
        Host.idleUntil { list(main).first() == "PREDICTIONS" }
        // The card is everything before the first day label. A day label is TODAY or a number
        // followed by an upper-case month.
        val card = list(main).takeWhile { it != "TODAY" && !it.matches(Regex("\\d+ [A-Z]+")) }
        // 222 has two calls and leads, shown as name then number.
        assertEquals(listOf("Ravi", "222"), card.subList(1, 3))
        // Only three numbers appear because 444 is outside the half hour. The list is sorted
        // because 111 and 333 tie.
        assertEquals(listOf("111", "222", "333"), card.filter { it.matches(Regex("\\d+")) }.sorted())
    }

    @Test
    fun callDialsTheFieldTheRowOrNothingAndTelIntentsFillTheField() {
        Host.addCall("+91 98765 43210", "Asha", 2, 0)
        val main = startMain()
        // An empty field dials nothing, even when the log has calls.
        click(main.findViewById(R.id.call))
        assertNull(started(main))

        field(main).setText("12345")
        click(main.findViewById(R.id.call))
        val call = started(main)
        assertEquals(Intent.ACTION_CALL, call.action)
        // The typed text becomes a tel: URI sent with ACTION_CALL, not ACTION_DIAL.
        assertEquals("tel:12345", call.data.toString())

        // One tap empties the whole field.
        click(main.findViewById(R.id.delete))
        assertEquals("", field(main).text.toString())

        click(rowOf(main, "Asha"))
        // Tapping a row dials its number exactly as the log stored it, spaces included.
        assertEquals("+91 98765 43210", started(main).data!!.schemeSpecificPart)

        // A tel: ACTION_DIAL from outside fills the field at creation, and again through newIntent
        // for the running instance.
        val dialed = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550001"))).setup()
        assertEquals("5550001", field(dialed.get()).text.toString())
        dialed.newIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550002")))
        assertEquals("5550002", field(dialed.get()).text.toString())
    }

    @Test
    fun typingSuggestsContactsByNameOrNumberAndChoosingOneFillsTheField() {
        Host.addContact("Asha Rao", "+91 98765 43210")
        Host.addContact("Ravi Kumar", "+91 91234 56789")
        val main = startMain()
        val field = field(main)
        field.requestFocus()

        // Name matching ignores case and spans the space between words.
        field.setText("SHA r")
        Host.idleUntil { field.adapter.count == 1 }
        assertEquals("Asha Rao", field.adapter.getView(0, null, FrameLayout(main))
            .findViewById<TextView>(R.id.nameTextView).text)

        // Spaces in the typed text are ignored, so 5678 9 finds the number ending 56789 and not
        // the other contact.
        field.setText("5678 9")
        Host.idleUntil { field.adapter.count == 1 }
        val row = field.adapter.getView(0, null, FrameLayout(main))
        assertEquals("Ravi Kumar", row.findViewById<TextView>(R.id.nameTextView).text)
        click(row)
        // Choosing the suggestion fills the field with its number, spaces stripped.
        assertEquals("+919123456789", field.text.toString())
    }

    @Test
    fun contactsButtonPicksAPhoneNumberAndACancelLeavesTheField() {
        val phone = Host.addContact("Asha Rao", "+91 98765 43210")
        val main = startMain()
        field(main).setText("111")
        click(main.findViewById(R.id.contacts))
        // The pick asks for phone-number rows rather than whole contacts.
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.intent.type)

        // A cancelled pick leaves the typed text in place.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertEquals("111", field(main).text.toString())
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(phone))
        // The picked number replaces the field, with its spaces stripped.
        assertEquals("+919876543210", field(main).text.toString())
    }

    @Test
    fun smsOpensTheDefaultSmsAppOrAConversation() {
        // A fake SMS app with a launcher activity, named in the secure setting that holds the
        // default SMS package.
        val sms = ComponentName("org.example.sms", "org.example.sms.Inbox")
        shadowOf(app.packageManager).addActivityIfNotPresent(sms)
        shadowOf(app.packageManager).addIntentFilterForActivity(sms,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        Settings.Secure.putString(app.contentResolver, "sms_default_application", sms.packageName)
        Host.addCall("+91 98765 43210", "Asha", 2, 0)
        val main = startMain()

        click(main.findViewById(R.id.smsInbox))
        // The inbox button launches the default SMS app's launcher activity.
        assertEquals(sms, started(main).component)

        // A row's SMS button opens an sms: conversation with the stored number unchanged.
        click(rowOf(main, "Asha").findViewById(R.id.sms))
        val view = started(main)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("sms", view.data!!.scheme)
        assertEquals("+91 98765 43210", view.data!!.schemeSpecificPart)
    }

    @Test
    fun whatsAppConfirmsTheLastTenDigitsWithPlus91ThenOpensTheLink() {
        // Symbols are dropped, the last ten digits are kept, and +91 is put in front of them.
        Host.addCall("0091-98765 43210", "Asha", 2, 0)
        val main = startMain()
        click(rowOf(main, "Asha").findViewById(R.id.whatsapp))
        val confirm = started(main)
        assertEquals(ConfirmWhatsappActivity::class.java.name, confirm.component!!.className)

        val screen = Robolectric.buildActivity(ConfirmWhatsappActivity::class.java, confirm).setup().get()
        val number = screen.findViewById<EditText>(R.id.number)
        assertEquals("+919876543210", number.text.toString())
        click(screen.findViewById<Button>(R.id.button))
        // The link carries the number without its plus sign, and a successful send finishes the
        // screen.
        assertEquals("https://api.whatsapp.com/send?phone=919876543210", started(screen).data.toString())
        assertTrue(screen.isFinishing)

        // A fresh confirm screen from the same intent, edited to text that has no digits.
        val again = Robolectric.buildActivity(ConfirmWhatsappActivity::class.java, confirm).setup().get()
        again.findViewById<EditText>(R.id.number).setText("+-()")
        click(again.findViewById<Button>(R.id.button))
        assertEquals("Please enter a valid mobile number", ShadowToast.getTextOfLatestToast())
        assertNull(started(again))
        // A failed send keeps the screen open so the number can be fixed.
        assertFalse(again.isFinishing)
    }
}
