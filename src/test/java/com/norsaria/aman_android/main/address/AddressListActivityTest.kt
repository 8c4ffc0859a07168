/*
 * Exercises the address list and the add/edit screen against the test backend: adding through
 * search, editing and deleting through a row's long-press sheet, validation, the
 * location-permission path to the map, paging, fragment re-creation and server errors. Results
 * travel as Android carries them: send() reads the finished AddAddressActivity's result intent,
 * and comeBack() hands it to the list's controller between pause and resume. In these tests
 * recycler1 (homes) shows the HOME and WORK addresses and recycler2 (others) the OTHER one. The
 * fragment tests host AddressListFragment on a MainActivity kept in home, which closeHome destroys
 * after each test.
 */
package com.norsaria.aman_android.main.address

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.norsaria.aman_android.AnyPlaceGeocoder
import com.norsaria.aman_android.ListsTest
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.main.address.add.AddAddressActivity
import com.norsaria.aman_android.main.address.model.AddressResult
import com.norsaria.aman_android.main.home.MainActivity
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AddressListActivityTest : ListsTest() {

    // As the drawer opens it; the controller lets the test leave the screen and come back.
    private fun open(): ActivityController<AddressListActivity> =
        Robolectric.buildActivity(AddressListActivity::class.java, Intent(app, AddressListActivity::class.java)).setup()

    private val ActivityController<AddressListActivity>.homes get() = get().findViewById<RecyclerView>(R.id.recycler1)
    private val ActivityController<AddressListActivity>.others get() = get().findViewById<RecyclerView>(R.id.recycler2)
    private val AddAddressActivity.add get() = findViewById<Button>(R.id.add)

    /**
     * Creates the address through the API before any screen opens; blockingFirst waits for the
     * reply, so the backend already holds it.
     */
    private fun saved(title: String, type: String = "HOME") {
        ApiService.create(app).createAddress(AddressResult.Data.Addresse(null, "$title street", "24.7", "46.6", title, type))
            .blockingFirst()
    }

    /** Long-presses the row and picks [item] (basket_edit or basket_delete) in its sheet. */
    private fun RecyclerView.choose(row: Int, item: Int) {
        // The long press opens the row's sheet, which is then the latest dialog, so the item is
        // looked up there.
        row(row).findViewById<View>(R.id.container).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
    }

    /** Types the name and picks the first suggestion for [place], as the user does. */
    private fun AddAddressActivity.fill(name: String, place: String? = null) {
        findViewById<EditText>(R.id.name).setText(name)
        if (place == null) return
        val search = findViewById<AutoCompleteTextView>(R.id.searchAddress)
        search.setText(place)
        // Suggestions arrive asynchronously, so the adapter is polled until it has at least one.
        waitFor("suggestions") { search.adapter.count > 0 }
        // Null views with position 0 pick the first suggestion through the same listener a tap
        // would call.
        search.onItemClickListener.onItemClick(null, null, 0, 0)
        idle()
    }

    /** Sends the address and returns what the screen hands back. */
    private fun AddAddressActivity.send(): Intent {
        // Pressing add sends the request; the screen finishes only once the save succeeded, and it
        // must hand back RESULT_OK.
        add.performClick()
        waitFor("the address to be saved") { isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        return shadowOf(this).resultIntent
    }

    /** Returns to the list with the result of the screen it started, as Android does. */
    private fun ActivityController<out Activity>.comeBack(started: Intent, result: Intent) {
        // Pausing before the result and resuming after follows Android, which delivers
        // onActivityResult before onResume; loaded() then waits for the reload this triggers.
        pause()
        shadowOf(get()).receiveResult(started, Activity.RESULT_OK, result)
        resume()
        loaded()
    }

    @Test
    fun addsAnAddressFoundBySearch() {
        signIn()
        val list = open()
        loaded()
        // text1 is visible while the list has no addresses.
        assertEquals(View.VISIBLE, list.get().findViewById<View>(R.id.text1).visibility)
        list.get().findViewById<View>(R.id.add_new).performClick()
        val started = waitForStart(AddAddressActivity::class.java)
        // Starting with the intent the list sent keeps any extras it put there.
        val add = start(AddAddressActivity::class.java, started)
        // The work button sets the type, which the backend then holds as WORK.
        add.findViewById<View>(R.id.work).performClick()
        add.fill("Office", "King Fahd Road")
        list.comeBack(started, add.send())

        // The saved place is the suggestion's point, 24.71 and 46.67, with the address text built
        // from it, not the typed search text.
        assertEquals(listOf("Office", "24.71,46.67 Street", "24.71", "46.67", "WORK"),
            backend.addresses.single().fields.let { listOf(it["title"], it["address"], it["latitude"], it["longitude"], it["type"]) })
        assertEquals(View.VISIBLE, list.homes.visibility)
        assertEquals("Office", list.homes.text(0, R.id.name))
        assertEquals("24.71,46.67 Street", list.homes.text(0, R.id.address))
    }

    @Test
    fun editsAndDeletesAnAddress() {
        signIn()
        saved("Home")
        saved("Gym", "OTHER")
        val list = open()
        list.homes.waitForRows(1)
        list.others.waitForRows(1)
        list.homes.choose(0, R.id.basket_edit)
        val started = waitForStart(AddAddressActivity::class.java)
        val edit = start(AddAddressActivity::class.java, started)
        // In edit mode the add button reads save and the name field starts with the stored title.
        assertEquals(app.getString(R.string.save), edit.add.text.toString())
        assertEquals("Home", edit.findViewById<EditText>(R.id.name).text.toString())
        // No place is given, so the address keeps its stored point.
        edit.fill("Parents")
        list.comeBack(started, edit.send())
        // first is the Home address, because it was saved before Gym.
        assertEquals("Parents", backend.addresses.first().fields["title"])
        assertEquals("Parents", list.homes.text(0, R.id.name))

        list.homes.choose(0, R.id.basket_delete)
        // Delete asks again in its own dialog, and only its confirm button removes the address.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.confirm).performClick()
        waitForToast(R.string.deleteAddressSuccessfully)
        assertEquals(listOf("Gym"), backend.addresses.map { it.fields["title"] })
        // The home list is empty while the OTHER address stays in its own list.
        assertEquals(0, list.homes.count())
        assertEquals("Gym", list.others.text(0, R.id.name))
    }

    @Test
    fun addressNeedsANameAndAPlace() {
        signIn()
        // An empty intent carries no Data extra, so the screen opens in add mode.
        val add = start(AddAddressActivity::class.java, Intent())
        add.add.performClick()
        waitForToast(R.string.name_is_require)
        // A padded name gets past the name check, since the next error is the missing location.
        add.fill("  Office ")
        add.add.performClick()
        waitForToast(R.string.location_is_require)
        // Neither failed check sent any request under /api/addresses.
        assertTrue(backend.requests.none { it.path.startsWith("/api/addresses") })
        assertTrue(!add.isFinishing)
    }

    @Test
    fun placeIsTakenFromTheMapOnceLocationIsAllowed() {
        signIn()
        val address = AddressResult.Data.Addresse("3", "Old street", "24.7", "46.6", "Home")
        // The Data extra holds the address as JSON, which opens the screen in edit mode.
        val edit = start(AddAddressActivity::class.java, Intent().putExtra("Data", Gson().toJson(address)))
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        edit.findViewById<View>(R.id.openMap).performClick()
        // Opening the map asks for both fine and coarse location.
        assertEquals(location.toList(), shadowOf(edit).lastRequestedPermission.requestedPermissions.toList())
        // Both refused; the screen then shows a dialog, and its retry button is pressed once the
        // permissions are granted.
        edit.onRequestPermissionsResult(1001, location, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        shadowOf(app).grantPermissions(*location)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.retry).performClick()

        // The map never calls back here, so its centre stays the address's own point.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.select).performClick()
        // The field is filled from the address's own 24.7 and 46.6.
        assertEquals("24.7,46.6 Street", edit.findViewById<AutoCompleteTextView>(R.id.searchAddress).text.toString())
    }

    @Test
    fun pagesUntilNoMoreAndStartsAgainOnReturn() {
        signIn()
        (1..12).forEach { saved("Place $it") }
        val list = open()
        list.homes.waitForRows(10)
        list.homes.scrollToEnd()
        list.homes.waitForRows(12)
        // A second scroll after the last row must not ask for a third page, which assertPages
        // checks.
        list.homes.scrollToEnd()
        loaded()
        assertPages("addresses", "1", "2")
        // Leaving and returning reloads from page one: ten rows again, starting with Place 1.
        list.pause().resume()
        loaded()
        assertEquals(10, list.homes.count())
        assertEquals("Place 1", list.homes.text(0, R.id.name))
    }

    @Test
    fun suggestionWithoutAnAddressOfItsSpotIsSavedWithItsOwn() {
        signIn()
        val add = start(AddAddressActivity::class.java, Intent())
        // The flag is set only while the suggestion is picked, and finally restores it even if
        // fill fails.
        AnyPlaceGeocoder.noAddress = true
        try {
            add.fill("Office", "King Fahd Road")
        } finally {
            AnyPlaceGeocoder.noAddress = false
        }
        add.send()
        // With no address for its point, the saved address is the suggestion's own text.
        assertEquals("King Fahd Road, Riyadh", backend.addresses.single().fields["address"])
    }

    private var home: ActivityController<MainActivity>? = null

    @After
    fun closeHome() {
        // home is null when no fragment test built it or when a test already destroyed it.
        home?.run { pause().stop().destroy() }
    }

    /**
     * Built once per test; loaded() lets its first requests finish before the fragment is added.
     */
    private fun homeScreen(): MainActivity =
        (home ?: Robolectric.buildActivity(MainActivity::class.java).setup().also { home = it; loaded() }).get()

    /** Home with the address list fragment, made through its no-argument constructor as the system re-creates it. */
    private fun fragmentOnHome(): AddressListFragment {
        val fm = homeScreen().supportFragmentManager
        // The fragment factory uses the no-argument constructor, so no arguments reach the
        // fragment.
        val list = fm.fragmentFactory.instantiate(app.classLoader, AddressListFragment::class.java.name) as AddressListFragment
        // commitNow adds it at once, so requireView() works as soon as this returns.
        fm.beginTransaction().add(R.id.container, list).commitNow()
        return list
    }

    @Test
    fun fragmentTheSystemReCreatesShowsAnEditedAddress() {
        signIn()
        saved("Home")
        val homes = fragmentOnHome().requireView().findViewById<RecyclerView>(R.id.recycler1)
        homes.waitForRows(1)
        homes.choose(0, R.id.basket_edit)
        val started = waitForStart(AddAddressActivity::class.java)
        val edit = start(AddAddressActivity::class.java, started)
        edit.fill("Parents")
        // The result goes through home's controller, because home is the activity hosting the
        // fragment.
        home!!.comeBack(started, edit.send())
        assertEquals("Parents", homes.text(0, R.id.name))
    }

    @Test
    fun fragmentClosedWhileLoadingDropsTheReply() {
        signIn()
        saved("Home")
        val errors = ArrayList<Throwable>()
        // Collects errors RxJava could not deliver, such as a reply reaching a destroyed fragment.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            homeScreen()
            // The stand-in answers once home, and the fragment with it, is gone.
            synchronized(backend) {
                fragmentOnHome()
                home!!.pause().stop().destroy()
                // Cleared so closeHome does not destroy the same activity a second time.
                home = null
            }
            waitFor("the addresses asked for") { pagesAsked("addresses").isNotEmpty() }
            // Short sleeps with idles give the late reply time to arrive and run on the main
            // looper.
            repeat(10) { Thread.sleep(30); idle() }
            assertEquals(emptyList<Throwable>(), errors)
        } finally {
            // Restores RxJava's default error handling for the tests that follow.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun serverErrorsAreShown() {
        signIn()
        // failNext makes only the next addresses request fail with that error.
        backend.failNext("addresses", "global" to "server_error")
        val list = open().get()
        waitForToast(R.string.someError)
        // A server error ends the list screen after its toast.
        assertTrue(list.isFinishing)
        backend.failNext("addresses", "global" to "token_expired")
        open()
        // token_expired ends the session, which shows as a logout request.
        waitFor("the session to end") { backend.requests.any { it.path == "/api/auth/logout" } }

        val add = start(AddAddressActivity::class.java, Intent())
        add.fill("Office", "King Fahd Road")
        // Clears the toasts shown so far, so the wait below needs a new someError toast.
        ShadowToast.reset()
        backend.failNext("addresses/create", "global" to "server_error")
        add.add.performClick()
        waitForToast(R.string.someError)
        // A failed save leaves the add screen open.
        assertTrue(!add.isFinishing)
    }
}
