/*
 * Checks three call-log rules against the Robolectric content resolver: how getCalls groups calls
 * into days, how getPredictions ranks numbers by time of day, and how sendWhatsApp reshapes a
 * typed number. Each test registers providers first, then seeds rows through Host.addCall. Its
 * fourth argument counts minutes before now, as the year-ago call shows by converting milliseconds
 * with 60_000. Results are read back through the same resolver that the seeding wrote to.
 */
package cyteno.com.fastcall

import android.app.Activity
import android.content.ContentValues
import android.provider.CallLog
import cyteno.com.fastcall.host.Host
import cyteno.com.fastcall.util.CallLogsHelper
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
import org.robolectric.shadows.ShadowToast

/** The rules that the main screen's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CallLogsHelperTest {

    /**
     * The application's resolver. Seeded rows and the raw insert below are read back through it by
     * both helpers.
     */
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    /**
     * Runs before each test so the resolver has providers for the rows that are seeded.
     */
    @Before
    fun setUp() = Host.registerProviders()

    @Test
    fun getCallsKeepsEachNameAndNumberOncePerDayAndCutsAtSixDays() {
        // These are three calls from one number on the same day under two names. Newest first, the
        // day keeps Asha and Asha Rao once each and drops the repeated pair.
        Host.addCall("111", "Asha", 2, minutesAgoOnDay(1))
        Host.addCall("111", "Asha Rao", 2, minutesAgoOnDay(1) + 1)
        Host.addCall("111", "Asha", 2, minutesAgoOnDay(1) + 2)
        Host.addCall("111", "Asha", 2, minutesAgoOnDay(2))
        // Six days and five minutes back falls past the cut of getCalls with false. It appears
        // only in the full list, where its null name becomes an empty string.
        Host.addCall("222", null, 2, 6 * 1440 + 5)
        Host.addCall("333", "Dev", 2, 0)
        // One calendar year back, turned into minutes for addCall.
        val yearAgo = java.util.Calendar.getInstance().apply { add(java.util.Calendar.YEAR, -1) }.timeInMillis
        Host.addCall("333", "Dev", 2, (System.currentTimeMillis() - yearAgo) / 60_000)
        // A raw row with only a number and no date, name or type. The full list still counts five
        // days, so the row forms no day of its own.
        resolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply { put("number", "999") })

        val recent = CallLogsHelper.getCalls(resolver, false)
        // Only today, one day ago and two days ago: the six-day call and the year-old call lie
        // past the cut.
        assertEquals(listOf("TODAY", dayLabel(minutesAgoOnDay(1)), dayLabel(minutesAgoOnDay(2))), recent.map { it.label })
        assertEquals(listOf("Asha", "Asha Rao"), recent[1].subItems.map { it.name })
        assertEquals(listOf("Asha"), recent[2].subItems.map { it.name })

        val all = CallLogsHelper.getCalls(resolver, true)
        // The five days are today, day one, day two, six days back and the year-old day.
        assertEquals(5, all.size)
        assertEquals("", all[3].subItems.single().name)
        assertEquals("222", all[3].subItems.single().number)
        // Last year's calls on this date make a day of their own, labelled with its year.
        assertEquals(java.text.SimpleDateFormat("d MMM yyyy").format(yearAgo).uppercase(), all[4].label)
        assertEquals("Dev", all[4].subItems.single().name)
    }

    @Test
    fun getPredictionsCountsCallsWithinHalfAnHourOfThisTimeOnTheLastSixDaysTopThree() {
        // Counting calls within half an hour of now on each day gives 222 three calls (25 minutes
        // off two days back, exactly three and four days back), 111 two, and 333 and 444 one each.
        // 555 is 40 minutes off, 666 is 35 minutes off, and both 777 calls are more than six days
        // old.
        Host.addCall("111", "Asha", 2, 10)
        Host.addCall("111", "Asha old name", 2, 1440 + 25)
        Host.addCall("222", "Ravi", 2, 2 * 1440 - 25)
        Host.addCall("222", "Ravi", 2, 3 * 1440)
        Host.addCall("222", "Ravi", 2, 4 * 1440)
        Host.addCall("333", "Meera", 2, 5 * 1440)
        Host.addCall("444", "Dev", 2, 1440)
        Host.addCall("555", "Early", 2, 40)
        Host.addCall("666", "Off hours", 2, 1440 + 35)
        Host.addCall("777", "Last week", 2, 7 * 1440)
        Host.addCall("777", "Last week", 2, 6 * 1440 + 1)

        val predictions = CallLogsHelper.getPredictions(resolver)
        assertEquals(3, predictions.size)
        // Most calls come first. 333 and 444 tie, so the third place may be either of them.
        assertEquals(listOf("222", "111"), predictions.take(2).map { it.number })
        // The number takes the name of its newest call, ten minutes ago, not the older one.
        assertEquals("Asha", predictions[1].name)
        assertTrue(predictions[2].number in listOf("333", "444"))
        assertTrue(CallLogsHelper.getPredictions(resolver).none { it.number in listOf("555", "666", "777") })
    }

    @Test
    fun sendWhatsAppCleansTheNumberAndCutsItToTenDigitsOnlyForTheConfirmation() {
        // A live activity is needed because sendWhatsApp starts activities and shows toasts on it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // With confirmation on, symbols and spaces are dropped, the last ten digits are kept and
        // +91 is put in front. This happens whether the input began with +91 or with 0.
        assertTrue(CallLogsHelper.sendWhatsApp(activity, "+91 (98765)-43210", true))
        assertEquals("+919876543210", started(activity).getStringExtra("NUMBER"))
        assertTrue(CallLogsHelper.sendWhatsApp(activity, "0 98765.43210", true))
        assertEquals("+919876543210", started(activity).getStringExtra("NUMBER"))

        // Without confirmation every digit is kept, country code included, and the link opens
        // directly.
        assertTrue(CallLogsHelper.sendWhatsApp(activity, "+1 (415) 555-0100", false))
        assertEquals("https://api.whatsapp.com/send?phone=14155550100", started(activity).data.toString())

        // An empty number fails silently, with no toast.
        assertFalse(CallLogsHelper.sendWhatsApp(activity, "", true))
        assertNull(ShadowToast.getLatestToast())
        // Text with no usable number fails with the toast, and neither failed attempt starts
        // anything.
        assertFalse(CallLogsHelper.sendWhatsApp(activity, "00-00", true))
        assertEquals("Please enter a valid mobile number", ShadowToast.getTextOfLatestToast())
        assertNull(started(activity))
    }
}
