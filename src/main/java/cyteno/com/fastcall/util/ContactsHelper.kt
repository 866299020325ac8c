/*
 * Lists the contacts that have a phone number, giving one ContactItem per phone row: the display
 * name plus the number normalized by StringHelper.getLowerCaseWithoutSpace. The contacts are
 * queried first, and then each contact's phone rows are looked up by its id. Any exception stops
 * the reading and is logged, and the items gathered so far are still returned.
 */
package cyteno.com.fastcall.util

import android.app.Activity
import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract
import android.util.Log

class ContactsHelper {

    companion object {

        fun getContacts(activity: Activity): ArrayList<ContactItem> {
            val data = ArrayList<ContactItem>()
            try {
                val cr: ContentResolver = activity.contentResolver ?: return data
                val cur: Cursor? = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        null, null, null, null)
                // use closes each cursor on every path, the catch below included
                cur?.use {
                    while (cur.moveToNext()) {
                        val id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
                        // HAS_PHONE_NUMBER is read as a string and parsed. A value of 0 skips the
                        // phone query for that contact, and a value that won't parse throws into
                        // the catch.
                        if ((Integer.parseInt(cur.getString(
                                        cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)) {
                            val pCur: Cursor = cr.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    arrayOf(id), null) ?: continue
                            pCur.use {
                                while (pCur.moveToNext()) {
                                    val name = pCur.getString(pCur.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                                    val number = StringHelper.getLowerCaseWithoutSpace(pCur.getString(pCur.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER)))
                                    // A contact with several numbers adds several items, one for
                                    // each phone row.
                                    data.add(ContactItem(name, number))
                                }
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                Log.e("FASTCALLLOG", "${ex.message}")
            }
            return data
        }

    }

    /**
     * An immutable pair of name and number, as read from one phone row.
     */
    class ContactItem(val name: String, val number: String)

}
