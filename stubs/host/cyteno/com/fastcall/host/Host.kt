// The host's part, which Android and the phone's own apps play on a device: registers the
// provider stand-ins, fills them, runs the main looper until the app's work is done, and reads
// the text that a screen shows. Used by the start example and by the tests.
package cyteno.com.fastcall.host

import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

object Host {

    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver

    fun registerProviders() {
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    }

    /** A call [minutesAgo] minutes before now; type 1 incoming, 2 outgoing, 3 missed. */
    fun addCall(number: String, name: String?, type: Int, minutesAgo: Long, duration: Long = 60) {
        resolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put("number", number)
            put("name", name)
            put("type", type)
            put("date", System.currentTimeMillis() - minutesAgo * 60_000)
            put("duration", duration)
        })
    }

    /** A contact with its numbers; returns the uri of its first phone row. */
    fun addContact(name: String, vararg numbers: String): Uri? {
        val contact = resolver.insert(ContactsContract.Contacts.CONTENT_URI, ContentValues().apply {
            put("display_name", name)
            put("has_phone_number", if (numbers.isEmpty()) 0 else 1)
        })!!
        return numbers.map { number ->
            resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply {
                put("contact_id", contact.lastPathSegment)
                put("display_name", name)
                put("data1", number)
            })
        }.firstOrNull()
    }

    /**
     * Fills the providers from a tab-separated file:
     * `call <number> <cached name> <type> <minutes ago> <duration s>` or `contact <name> <number>`.
     */
    fun loadSample(file: File) {
        file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
            val f = line.split("\t")
            when (f[0]) {
                "call" -> addCall(f[1], f[2].ifEmpty { null }, f[3].toInt(), f[4].toLong(), f[5].toLong())
                "contact" -> addContact(f[1], *f.drop(2).toTypedArray())
                else -> error("unknown sample line: $line")
            }
        }
    }

    /** Runs the main looper until [done] holds, while the app's background work finishes. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "the app did not finish its work" }
            Thread.sleep(10)
        }
    }

    /** The text of every shown view, in order; a list's rows in adapter order. */
    fun visibleText(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is RecyclerView -> (0 until (view.adapter?.itemCount ?: 0)).flatMap { position ->
            view.layoutManager?.findViewByPosition(position)?.let { visibleText(it) } ?: emptyList()
        }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        else -> emptyList()
    }
}
