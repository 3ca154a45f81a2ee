/*
 * Exposes the device address book to JavaScript. The permission calls report READ_CONTACTS as
 * "full", "ask" or "denied". The all and groups calls read ContactsContract only when access is
 * "full". The pick call opens the system phone picker. The pick function and the activity-result
 * handler share the pending promise: pick stores it before launching the picker, and the handler
 * takes it, clears it and resolves it with zero or one contact. Every contact id is "a:" plus the
 * lookup key, so group member ids match the ids from all and pick.
 */
package expo.modules.contactpicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Reads the device address book via Android's ContactsContract.
 * Contacts are identified as "a:<lookup key>".
 */
class ContactPickerModule : Module() {

override fun definition() = ModuleDefinition {
    Name("ContactPicker")

    Function("status") { statusName() }

    // If there is no permissions manager, askForPermissions is never called and the elvis falls
    // back to statusName, which resolves "denied". A refused prompt also resolves "denied", never
    // "ask".
    AsyncFunction("request") { promise: Promise ->
        appContext.permissions?.askForPermissions(
            { results ->
                val granted = results[Manifest.permission.READ_CONTACTS]?.status ==
                    PermissionsStatus.GRANTED
                promise.resolve(if (granted) "full" else "denied")
            },
            Manifest.permission.READ_CONTACTS
        ) ?: promise.resolve(statusName())
    }

    AsyncFunction("all") {
        // Both "ask" and "denied" resolve an empty list rather than rejecting.
        if (statusName() != "full") return@AsyncFunction emptyList<Map<String, Any>>()
        fetch()
    }

    /**
     * The user's groups, each with the ids of its members.
     */
    AsyncFunction("groups") {
        if (statusName() != "full") return@AsyncFunction emptyList<Map<String, Any>>()
        groups()
    }

    /**
     * Opens the system picker for a single phone number.
     */
    AsyncFunction("pick") { promise: Promise ->
        // Only one pick at a time: a new one settles the previous with an empty result.
        pending?.resolve(emptyList<Map<String, Any>>())
        // The promise must be stored before the picker starts, because OnActivityResult reads it
        // from pending.
        pending = promise

        try {
            // Any exception from getting the activity or starting the picker lands in the catch
            // below.
            appContext.throwingActivity.startActivityForResult(
                Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                REQUEST_PICK
            )
        } catch (e: Exception) {
            // No app to pick from.
            pending = null
            // Clearing pending first means a later activity result finds nothing to settle.
            promise.reject("E_NO_PICKER", "No contacts app to pick from", e)
        }
    }.runOnQueue(Queues.MAIN)

    OnActivityResult { _, payload ->
        if (payload.requestCode != REQUEST_PICK) return@OnActivityResult
        // With no pick waiting, the result is dropped.
        val promise = pending ?: return@OnActivityResult
        pending = null

        val uri = payload.data?.data
        // A cancelled picker or a missing URI resolves an empty list, not an error.
        if (payload.resultCode != Activity.RESULT_OK || uri == null) {
            promise.resolve(emptyList<Map<String, Any>>())
            return@OnActivityResult
        }
        val resolver = appContext.reactContext?.contentResolver ?: run {
            promise.resolve(emptyList<Map<String, Any>>())
            return@OnActivityResult
        }

        val picked = mutableListOf<Map<String, Any>>()
        // The picker returns a single Phone data row, so only the first row is read and picked
        // holds at most one contact with one phone. A null cursor leaves picked empty.
        resolver.query(
            uri,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL
            ),
            null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                picked.add(
                    mapOf(
                        "id" to "a:${cursor.getString(0)}",
                        "name" to (cursor.getString(1) ?: ""),
                        "phones" to listOf(
                            mapOf(
                                "label" to label(cursor.getInt(3), cursor.getString(4)),
                                "number" to (cursor.getString(2) ?: "")
                            )
                        )
                    )
                )
            }
        }
        promise.resolve(picked)
    }
}

/**
 * The promise of the pick in flight, settled by the activity result.
 */
private var pending: Promise? = null

/**
 * Without a permissions manager the status is "denied"; with one it is only ever "full" or "ask".
 */
private fun statusName(): String {
    val permissions = appContext.permissions ?: return "denied"
    return if (permissions.hasGrantedPermissions(Manifest.permission.READ_CONTACTS)) "full" else "ask"
}

/**
 * Localized label for a phone type; a custom label is used as typed.
 */
private fun label(type: Int, custom: String?): String {
    val resources = appContext.reactContext?.resources
    if (resources != null) {
        // For a custom type, getTypeLabel returns the custom text; for the standard types it
        // returns the localized name.
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, type, custom).toString()
    }
    // Without resources, standard types get an empty label.
    return custom ?: ""
}

private fun groups(): List<Map<String, Any>> {
    val resolver = appContext.reactContext?.contentResolver
        ?: throw Exceptions.ReactContextLost()

    // Maps each non-deleted group's row id to its trimmed title.
    val groupsVisible = HashMap<Long, String>()
    resolver.query(
        ContactsContract.Groups.CONTENT_URI,
        arrayOf(ContactsContract.Groups._ID, ContactsContract.Groups.TITLE,
            ContactsContract.Groups.SYSTEM_ID),
        "${ContactsContract.Groups.DELETED} = 0",
        null, null
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            val title = cursor.getString(1)?.trim()
            if (title.isNullOrEmpty()) continue
            // Built-in system groups are skipped by their system id.
            when (cursor.getString(2)) {
                "Contacts", "Favorites", "Starred in Android" -> continue
                else -> groupsVisible[cursor.getLong(0)] = title
            }
        }
    }
    // No usable groups means there is no need to scan membership rows.
    if (groupsVisible.isEmpty()) return emptyList()

    // Keyed by title, so two groups both titled "Work" (say ids 4 and 9) merge into one "Work"
    // entry. The set drops duplicate member ids.
    val members = mutableMapOf<String, MutableSet<String>>()
    resolver.query(
        ContactsContract.Data.CONTENT_URI,
        arrayOf(ContactsContract.CommonDataKinds.GroupMembership.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID),
        "${ContactsContract.Data.MIMETYPE} = ?",
        arrayOf(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE),
        null
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            val lookup = cursor.getString(0) ?: continue
            // Membership rows that point to skipped groups (system, deleted or untitled) are
            // ignored.
            val title = groupsVisible[cursor.getLong(1)] ?: continue
            members.getOrPut(title) { mutableSetOf() }.add("a:$lookup")
        }
    }

    // Only groups with at least one member appear, in the order their first membership row was
    // seen.
    return members.map {
        mapOf("title" to it.key, "ids" to it.value.toList())
    }
}

private fun fetch(): List<Map<String, Any>> {
    val resolver = appContext.reactContext?.contentResolver
        ?: throw Exceptions.ReactContextLost()

    // One row per phone number, sorted by the primary sort key, so contacts come out in sort
    // order.
    val query = resolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        arrayOf(
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL
        ),
        null, null, "${ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY} ASC"
    )

    // The linked map keeps first-seen order, which preserves the sort order, while grouping a
    // contact's rows under its id.
    val byId = linkedMapOf<String, MutableMap<String, Any>>()

    query?.use { cursor ->
        while (cursor.moveToNext()) {
            // Rows without a lookup key or number are skipped, so a contact with no numbers never
            // appears.
            val id = "a:${cursor.getString(0) ?: continue}"
            val number = cursor.getString(2) ?: continue

            // The name comes from the first row seen for that id.
            val contact = byId.getOrPut(id) {
                mutableMapOf(
                    "id" to id,
                    "name" to (cursor.getString(1) ?: ""),
                    "phones" to mutableListOf<Map<String, String>>()
                )
            }

            // The cast holds because getOrPut creates "phones" as a MutableList.
            @Suppress("UNCHECKED_CAST")
            val phones = contact["phones"] as MutableList<Map<String, String>>
            // One contact can list the same number more than once.
            if (phones.none { PhoneNumberUtils.compare(it["number"], number) }) {
                // PhoneNumberUtils.compare treats differently formatted forms of one number as
                // equal. Only the first row's entry and label are kept.
                phones.add(
                    mapOf(
                        "label" to label(cursor.getInt(3), cursor.getString(4)),
                        "number" to number
                    )
                )
            }
        }
    }

    // The result is one map per contact, each with its deduplicated phones.
    return byId.values.toList()
}
}

/**
 * OnActivityResult matches this code to ignore results from other activities.
 */
private const val REQUEST_PICK = 5291
