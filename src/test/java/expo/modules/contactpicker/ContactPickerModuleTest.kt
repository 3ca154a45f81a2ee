/*
 * Checks each module function against rows written through Host, before and after the read
 * permission is granted. Expected contacts come from contact, and bare shows the answers given
 * where there is no permissions service.
 */
package expo.modules.contactpicker

import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract.CommonDataKinds.Phone
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactPickerModuleTest {
    private val host = Host()
    // The app without a permissions service.
    private val bare = AppContext(host.app, null).apply { register(ContactPickerModule()) }
    private val none = emptyList<Any>()

    /**
     * Builds an expected contact: its id is the lookup key after "a:", and its phones keep the
     * order given.
     */
    private fun contact(lookup: String, name: String, vararg phones: Pair<String, String>) = mapOf(
        "id" to "a:$lookup", "name" to name,
        "phones" to phones.map { mapOf("label" to it.first, "number" to it.second) }
    )

    @Test
    fun status() = with(host) {
        assertEquals("ask", runtime.call("ContactPicker", "status"))
        grant()
        assertEquals("full", runtime.call("ContactPicker", "status"))
        assertEquals("denied", bare.call("ContactPicker", "status"))
    }

    @Test
    fun request() = with(host) {
        assertEquals("denied", call("request").value)
        grant()
        assertEquals("full", call("request").value)
        assertEquals("denied", bare.callAsync("ContactPicker", "request").value)
    }

    @Test
    fun allMergesAContactsRowsOnceEachNumberAndDropsIncompleteRows() = with(host) {
        phone("bob", "Bob", "555 0123", Phone.TYPE_CUSTOM, "Boat")
        phone("ann", "Ann", "(555) 010-0100", Phone.TYPE_HOME)
        phone("bob", "Bob", "555 0199", Phone.TYPE_WORK)
        phone("ann", "Ann", "555-010-0100", Phone.TYPE_MOBILE)
        phone(null, "Nobody", "555 0111", Phone.TYPE_MOBILE)
        phone("cy", "Cy", null, Phone.TYPE_MOBILE)
        // Without the permission, all resolves an empty list rather than rejecting.
        assertEquals(none, call("all").value)
        grant()
        val bob = contact("bob", "Bob", "Boat" to "555 0123", "Work" to "555 0199")
        // Ann's second number has the same digits as her first, so only "(555) 010-0100" stays,
        // labelled Home. The custom type takes its label, Boat. Nobody, with no lookup key, and
        // Cy, with no number, are dropped. Ann comes ahead of Bob even though she was inserted
        // after him.
        assertEquals(listOf(contact("ann", "Ann", "Home" to "(555) 010-0100"), bob), call("all").value)
    }

    @Test
    fun groupsLeaveOutHiddenAndEmptyGroupsAndMergeTitles() = with(host) {
        group("Club", "ann")
        group(" Club ", "bob", "ann")
        group("Gone", "ann", deleted = 1)
        group("  ", "ann")
        group("My Contacts", "ann", systemId = "Contacts")
        group("Favourites", "ann", systemId = "Favorites")
        group("Starred", "ann", systemId = "Starred in Android")
        group("Empty")
        assertEquals(none, call("groups").value)
        grant()
        // " Club " trims to Club and merges with it, giving one entry with the ids of Ann and Bob;
        // the deleted, blank, system and memberless groups are all absent.
        assertEquals(listOf(mapOf("title" to "Club", "ids" to listOf("a:ann", "a:bob"))), call("groups").value)
    }

    @Test
    fun pick() = with(host) {
        phone("ann", "Ann", "555 0100", Phone.TYPE_MOBILE)
        val row = phone("ann", "Ann", "555 0199", Phone.TYPE_WORK)
        val pick = call("pick")
        answer(Activity.RESULT_OK, Intent().setData(row))
        // Only the picked row comes back, not Ann's other number.
        assertEquals(listOf(contact("ann", "Ann", "Work" to "555 0199")), pick.value)
    }

    @Test
    fun pickSettlesEmptyWhenCancelledOrReplacedIgnoresOtherResultsAndRejectsWithoutPicker() = with(host) {
        val row = phone("ann", "Ann", "555 0100", Phone.TYPE_MOBILE)
        val cancelled = call("pick")
        answer(Activity.RESULT_CANCELED, Intent().setData(row))
        assertEquals(none, cancelled.value)

        val first = call("pick")
        val second = call("pick")
        // Starting a second pick settles the first one with an empty list.
        assertEquals(none, first.value)
        runtime.onActivityResult(activity, 1, Activity.RESULT_OK, Intent().setData(row))
        // A result under request code 1 leaves the pending pick unsettled.
        assertNull(second.value)
        answer(Activity.RESULT_OK, Intent())
        assertEquals(none, second.value)

        // From here Robolectric's startActivity throws when no activity resolves the intent, and
        // pick must turn that into E_NO_PICKER.
        shadowOf(app).checkActivities(true)
        assertEquals("E_NO_PICKER", call("pick").code)
    }
}
