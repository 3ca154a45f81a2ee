/*
 * Drives the contact picker module under Robolectric, with Host playing the app around it. Host
 * installs the contacts provider stub and registers the module in one AppContext, so functions
 * called by name read live rows. Rows go in through phone and group. A pick is finished by answer,
 * which routes the picker's result back through the runtime, so answer must follow the call that
 * started the picker.
 */
package expo.modules.contactpicker

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.android.providers.contacts.ContactsProvider
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The host app's part under Robolectric: the phone's contacts provider, an activity, and the runtime
// that takes ContactPickerModule.
class Host {
    val app = RuntimeEnvironment.getApplication()!!
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()!!
    /**
     * Property initializers run before init, so the activity is already current when the module is
     * registered.
     */
    val runtime = AppContext(app).apply { currentActivity = activity }

    init {
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        runtime.register(ContactPickerModule())
    }

    /**
     * Returns the Promise itself; a function that settles at once has its value set before this
     * returns.
     */
    fun call(function: String) = runtime.callAsync("ContactPicker", function)

    // The person allows access when asked.
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)

    // The picker that a pick started answers, and the activity hands its result on.
    fun answer(resultCode: Int, data: Intent?) {
        // Takes the newest intent started for a result, so answer needs a pick to have started the
        // picker first.
        val started = shadowOf(activity).nextStartedActivityForResult
        check(started.intent.action == Intent.ACTION_PICK)
        // Reusing the started request code lets the module match this result to its pick.
        runtime.onActivityResult(activity, started.requestCode, resultCode, data)
    }

    /**
     * Every value is stored as its string, so TYPE_WORK goes in as "3", and a null stays null.
     * Returns the new row's URI, with its id appended.
     */
    private fun insert(uri: Uri, vararg values: Pair<String, Any?>) = app.contentResolver.insert(
        uri, ContentValues().apply { values.forEach { put(it.first, it.second?.toString()) } }
    )!!

    /**
     * data1, data2 and data3 are the Phone number, type and label columns; sort_key repeats the
     * name.
     */
    fun phone(lookup: String?, name: String, number: String?, type: Int, label: String? = null) =
        insert(Phone.CONTENT_URI, "lookup" to lookup, "display_name" to name, "sort_key" to name,
            "data1" to number, "data2" to type, "data3" to label)

    fun group(title: String, vararg lookups: String, systemId: String? = null, deleted: Int = 0) {
        // The new group's id is the last segment of its URI, and each membership row carries that
        // id in data1.
        val id = insert(ContactsContract.Groups.CONTENT_URI, "title" to title, "system_id" to systemId,
            "deleted" to deleted).lastPathSegment
        for (lookup in lookups) {
            insert(ContactsContract.Data.CONTENT_URI, "lookup" to lookup,
                "mimetype" to GroupMembership.CONTENT_ITEM_TYPE, "data1" to id)
        }
    }
}

// The start: fills a few contacts, calls each function by name as the app's JavaScript does, and
// prints what it gets.
@RunWith(RobolectricTestRunner::class)
class ContactPickerExample {
    @Test
    fun run() = with(Host()) {
        phone("ann", "Ann Lee", "+1 555 0100", Phone.TYPE_MOBILE)
        val annAtWork = phone("ann", "Ann Lee", "+1 555 0199", Phone.TYPE_WORK)
        phone("bob", "Bob Ray", "(555) 010-0123", Phone.TYPE_HOME)
        phone("bob", "Bob Ray", "555-010-0123", Phone.TYPE_MOBILE)
        group("Friends", "ann", "bob")
        group("My Contacts", "ann", "bob", systemId = "Contacts")

        println("status: " + runtime.call("ContactPicker", "status"))
        grant()
        for (function in listOf("request", "all", "groups", "pick")) {
            val promise = call(function)
            // The person picks Ann's work number.
            if (function == "pick") answer(Activity.RESULT_OK, Intent().setData(annAtWork))
            // The other functions settle during call; pick settles only once answer has run.
            println("$function: " + promise.value)
        }
    }
}
