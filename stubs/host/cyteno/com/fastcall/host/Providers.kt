// Stand-ins for the system's call log and contacts providers, which are not part of this app:
// each keeps its rows in an in-memory SQLite table and answers the projection, selection,
// selection arguments and sort order that it is given. Tests and the start register them with
// Robolectric.setupContentProvider (see Host.registerProviders).
package cyteno.com.fastcall.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

abstract class SqliteProvider(private val schema: List<String>) : ContentProvider() {

    private val db: SQLiteDatabase by lazy {
        SQLiteDatabase.create(null).apply { schema.forEach { execSQL(it) } }
    }

    /** The table for [uri], and the row id when the uri names one row. */
    abstract fun tableOf(uri: Uri): Pair<String, Long?>

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (table, id) = tableOf(uri)
        val where = listOfNotNull(selection?.let { "($it)" }, id?.let { "_id = ?" })
        val args = (selectionArgs?.toList() ?: emptyList()) + listOfNotNull(id?.toString())
        return db.query(table, projection, where.joinToString(" AND ").ifEmpty { null },
            args.toTypedArray(), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(tableOf(uri).first, null, values))

    /**
     * Gives null for every uri, while the system providers return a MIME type for the uris they
     * serve.
     */
    override fun getType(uri: Uri): String? = null
    /**
     * Changes no rows and returns 0, while the system providers update the matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    /**
     * Removes nothing and returns 0, while the system providers delete the matching rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}

/** content://call_log/calls, with the CallLog.Calls columns that the app reads. */
class CallLogProvider : SqliteProvider(listOf(
    "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, numberlabel TEXT, " +
        "photo_uri TEXT, type INTEGER, date INTEGER, duration INTEGER)"
)) {
    override fun tableOf(uri: Uri) = "calls" to uri.pathSegments.getOrNull(1)?.toLong()
}

/**
 * com.android.contacts: contacts (_id, display_name, has_phone_number) and data/phones
 * (contact_id, display_name, data1 as the number); data/phones/<id> is one phone row, as the
 * contact picker returns it.
 */
class ContactsProvider : SqliteProvider(listOf(
    "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)",
    "CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT)"
)) {
    override fun tableOf(uri: Uri) = when (uri.pathSegments.first()) {
        "contacts" -> "contacts" to uri.pathSegments.getOrNull(1)?.toLong()
        else -> "phones" to uri.pathSegments.getOrNull(2)?.toLong()
    }
}
