// Stand-in for the phone's contacts provider: in-memory SQLite with ContactsContract's column names.
package com.android.providers.contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.DatabaseUtils.concatenateWhere
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone

class ContactsProvider : ContentProvider() {
    private val db = SQLiteDatabase.create(null)

    override fun onCreate(): Boolean {
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup, display_name, sort_key, " +
            "mimetype, data1, data2, data3)")
        db.execSQL("CREATE TABLE \"groups\" (_id INTEGER PRIMARY KEY, title, system_id, " +
            "deleted INTEGER DEFAULT 0)")
        return true
    }

    // data, data/phones, data/phones/<id> or groups.
    private fun table(uri: Uri) = "\"${uri.pathSegments[0]}\""

    private fun isPhones(uri: Uri) = uri.pathSegments.getOrNull(1) == "phones"

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        sortOrder: String?
    ): android.database.Cursor {
        var where = selection
        var args = selectionArgs ?: emptyArray()
        // Phone URIs see the phone rows alone, and one with an id appended that row alone.
        if (isPhones(uri)) {
            where = concatenateWhere(where, "mimetype = ?")
            args += Phone.CONTENT_ITEM_TYPE
        }
        uri.pathSegments.getOrNull(2)?.let {
            where = concatenateWhere(where, "_id = ?")
            args += it
        }
        return db.query(table(uri), projection, where, args, null, null, sortOrder)
    }

    /**
     * Stores any row as given, unlike Android's contacts provider, which requires a raw contact
     * for each data row.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        if (isPhones(uri)) row.put("mimetype", Phone.CONTENT_ITEM_TYPE)
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, row))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update(table(uri), values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        db.delete(table(uri), selection, args)

    /**
     * Gives null for every URI, whereas Android's contacts provider reports a MIME type for its
     * content URIs.
     */
    override fun getType(uri: Uri): String? = null
}
