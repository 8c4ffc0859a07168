/*
 * Robolectric tests of the order screen. The start field is filled from home's point, and saved
 * addresses are split over two recyclers and paged. Places picked from autocomplete, a saved row
 * or the map become the start or the destination, and no route is asked for while one end is only
 * typed text. The car sheet shows a cost derived from the route distance, and saved addresses are
 * added, edited and deleted from the screen. Every test begins with signIn and then works through
 * the shared order, orderScreen and backend fields; NoAddressGeocoder is installed by one test so
 * that reverse geocoding finds nothing.
 */
package com.norsaria.aman_android.main.order

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import backend.metres
import com.norsaria.aman_android.R
import com.norsaria.aman_android.main.address.add.AddAddressActivity
import com.norsaria.aman_android.utils.PlaceAutocompleteAdapter
import com.google.android.libraries.places.compat.AutocompleteFilter
import com.google.android.libraries.places.compat.AutocompletePrediction
import com.google.android.libraries.places.compat.Places
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

/** A geocoder that finds no address for any point. */
@Implements(Geocoder::class)
class NoAddressGeocoder {
    /**
     * While this shadow is active, Geocoder.getFromLocation always returns an empty list, whatever
     * the point or maxResults.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = emptyList()
}

class OrderActivityTest : OrderTestBase() {

    @Test
    fun orderScreenShowsTheStartAndTheSavedAddressesPageByPage() {
        signIn()
        (1..11).forEach { saveAddress("Place $it", AIRPORT, if (it == 2) "OTHER" else "WORK") }
        openOrder(10)
        assertEquals(PLACES[HOME], text(R.id.startAddress))
        // text1 is hidden while saved addresses exist; the last test checks it is VISIBLE once the
        // only address is deleted.
        assertEquals(View.GONE, view<View>(R.id.text1).visibility)
        // The OTHER address goes to recycler2, while the WORK ones go to recycler1.
        assertEquals("Place 2", text(R.id.name, row(list(R.id.recycler2), 0)))
        // The first page of recycler1 holds Place 1 and Places 3 to 10, nine rows, so Place 10
        // sits at index 8.
        assertEquals("Place 10", text(R.id.name, row(list(R.id.recycler1), 8)))
        // The second page adds only Place 11, bringing recycler1 to 10 rows with Place 11 at index
        // 9.
        until("the second page") { list(R.id.recycler1).adapter!!.itemCount == 10 }
        assertEquals("Place 11", text(R.id.name, row(list(R.id.recycler1), 9)))
        assertEquals(1, list(R.id.recycler2).adapter!!.itemCount)
        // Back from another screen: the lists reload from the first page.
        orderScreen.pause().resume()
        // The first page alone gives 9 rows, so >= 9 holds whether or not the second page has
        // loaded again.
        until("the first page again") { list(R.id.recycler1).adapter!!.itemCount >= 9 }
        assertEquals("Place 1", text(R.id.name, row(list(R.id.recycler1), 0)))
    }

    @Test
    fun typedPlacesGiveTheRouteDistanceAndTheExpectedCost() {
        signIn()
        openOrder(0)
        pickPlace(view(R.id.startAddress), "Park Mall")
        pickPlace(view(R.id.endAddress), "Airport")
        until("the route") { directions(MALL, AIRPORT) && order.distance != null } // the car sheet takes the distance
        click(R.id.next_stage)
        val cars = sheet("bottomSheetDialog")
        row(list(R.id.recycler, cars), 0).performClick()
        // The metres are rounded to whole metres and then divided by 1000, giving kilometres with
        // up to three decimals.
        val km = Math.round(metres(MALL.latitude, MALL.longitude, AIRPORT.latitude, AIRPORT.longitude)) / 1000.0
        // The expected cost is 10 plus 2.5 per km with two decimals; for 20 km it is 10 + 50 =
        // 60.00. Locale.ENGLISH keeps Western digits and a dot separator.
        val cost = String.format(Locale.ENGLISH, "%.02f", (10 + km * 2.5).toFloat())
        assertEquals("${app.getString(R.string.theExpectedCostOfTheTrip)} $cost SAR", text(R.id.textView4, cars))
    }

    @Test
    fun aStartPickedWhileTheDestinationIsOnlyTypedAsksForNoRoute() {
        signIn()
        openOrder(0)
        // The destination is only typed, never picked, so just one end is a resolved place when
        // the start is picked.
        view<EditText>(R.id.endAddress).setText("Airport")
        pickPlace(view(R.id.startAddress), "Park Mall")
        assertEquals(PLACES[MALL], order.model.current_address)
        // With one end unresolved, no directions request may be made.
        assertTrue(requests("/maps/api/directions/json").isEmpty())
    }

    @Test
    fun withoutAHomePointTheStartIsEmptyAndADestinationPickedUnderTypedStartTextAsksForNoRoute() {
        signIn()
        openOrder(0, Intent().putExtra("Data", "")) // home before its map settled on a point
        // With that empty "Data" extra the start field stays empty instead of showing home's
        // place.
        assertEquals("", text(R.id.startAddress))
        view<EditText>(R.id.startAddress).setText("Park")
        pickPlace(view(R.id.endAddress), "Airport")
        // The picked destination is still stored on the model even though no route is requested.
        assertEquals(PLACES[AIRPORT], order.model.destination_address)
        assertTrue(requests("/maps/api/directions/json").isEmpty())
    }

    @Test
    @Config(shadows = [NoAddressGeocoder::class])
    fun aPlaceWithoutAGeocodedAddressIsStillTakenAsStartAndDestination() {
        signIn()
        openOrder(0)
        // The adapter is built by hand with one prediction whose id packs latitude, longitude and
        // name, separated by commas.
        val places = PlaceAutocompleteAdapter(order, Places.getGeoDataClient(order, null), null, AutocompleteFilter.Builder().build())
        places.add(AutocompletePrediction("${AIRPORT.latitude},${AIRPORT.longitude},Airport", "Airport"))
        // PlaceItemClickListener is internal to the app's module: built here by name.
        (Class.forName("com.norsaria.aman_android.main.order.PlaceItemClickListener").constructors[0]
            .newInstance(order, places) as AdapterView.OnItemClickListener).onItemClick(null, null, 0, 0)
        // Both listeners are clicked on position 0; together they must fill both the start and the
        // destination from the same prediction.
        PlaceSelectedListener(order, places).onItemClick(null, null, 0, 0)
        idle()
        // Since the geocoder finds nothing, the prediction's own name must serve as both address
        // texts, and the coordinates are stored as strings.
        assertEquals(listOf("Airport", "${AIRPORT.latitude}", "Airport", "${AIRPORT.longitude}"), order.model.run {
            listOf(destination_address, destination_latitude, current_address, current_longitude) })
    }

    @Test
    fun aLongPressOpensTheEditSheetWithoutPickingTheAddress() {
        signIn()
        saveAddress("Airport", AIRPORT)
        openOrder(1)
        val address = view<View>(R.id.container, row(list(R.id.recycler1), 0))
        // A down event, one second of main-looper time, then an up event at 1000 ms make a long
        // press rather than a tap.
        address.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        address.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5f, 5f, 0))
        // The !! fails the test unless the shown dialog is the edit sheet with basket_edit.
        dialog().findViewById<View>(R.id.basket_edit)!!
        // The destination stays empty, so the long press did not also pick the address.
        assertEquals("", text(R.id.endAddress))
    }

    @Test
    fun aSavedAddressOrThePointPickedOnTheMapBecomesTheDestination() {
        signIn()
        saveAddress("Airport", AIRPORT)
        openOrder(1)
        row(list(R.id.recycler1), 0).performClick()
        assertEquals(PLACES[AIRPORT], text(R.id.endAddress))
        // A tap on a saved row fills the destination, marks the row and requests the route from
        // home.
        until("the check mark") { view<View>(R.id.check, row(list(R.id.recycler1), 0)).visibility == View.VISIBLE }
        until("the route to the saved address") { directions(HOME, AIRPORT) }

        // Location permissions are granted before openMap2 so that the map picker dialog opens.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        click(R.id.openMap2)
        val picker = dialog()
        // The map keeps the centre it settles on here (its camera-idle listener); it never loads under test.
        order.centerLocation = MALL
        picker.findViewById<View>(R.id.select).performClick()
        assertEquals(PLACES[MALL], text(R.id.endAddress))
        until("the route to the picked point") { directions(HOME, MALL) && !picker.isShowing }
        // A point taken from the map replaces the saved address, so the row's check mark is hidden
        // again.
        assertEquals(View.GONE, view<View>(R.id.check, row(list(R.id.recycler1), 0)).visibility)
    }

    @Test
    fun clearButtonsEmptyStartAndDestinationAndTheOrderThenAsksForBoth() {
        signIn()
        saveAddress("Airport", AIRPORT)
        openOrder(1)
        row(list(R.id.recycler1), 0).performClick()
        // delete2 clears the destination and its check mark; delete, used later, clears the start.
        click(R.id.delete2)
        assertEquals("", text(R.id.endAddress))
        until("no check mark") { view<View>(R.id.check, row(list(R.id.recycler1), 0)).visibility == View.GONE }
        click(R.id.next_stage)
        waitForToast(R.string.you_have_to_choose_start_and_end_location)

        row(list(R.id.recycler1), 0).performClick()
        click(R.id.delete)
        assertEquals("", text(R.id.startAddress))
        // The toast record is reset so that the second wait cannot pass on the toast left by the
        // first next_stage click.
        ShadowToast.reset()
        click(R.id.next_stage)
        waitForToast(R.string.you_have_to_choose_start_and_end_location)
        // Without both ends, next_stage shows only the toast and never opens the car sheet.
        assertNull(order.supportFragmentManager.findFragmentByTag("bottomSheetDialog"))
    }

    /** Fills the address screen opened from the order screen and hands its result back. */
    private fun saveOnAddressScreen(name: String, place: String? = null) {
        // The intent the order screen sent is kept both to build the form and as the request that
        // receiveResult answers.
        val intent = waitForStart(AddAddressActivity::class.java)
        val form = start(AddAddressActivity::class.java, intent)
        form.findViewById<EditText>(R.id.name).setText(name)
        if (place != null) {
            // With a place, the WORK type is chosen and the save waits until the form's model
            // holds the resolved address.
            form.findViewById<View>(R.id.work).performClick()
            pickPlace(form.findViewById(R.id.searchAddress), place)
            until("the place resolved") { form.model.address != null }
        }
        form.findViewById<View>(R.id.add).performClick()
        until("the address saved") { form.isFinishing }
        // Robolectric does not carry results between activities, so the form's result intent is
        // handed to the order screen by hand.
        shadowOf(order).receiveResult(intent, Activity.RESULT_OK, shadowOf(form).resultIntent)
        orderScreen.pause().resume() // back on the order screen, which reloads its lists
    }

    @Test
    fun savedAddressesAreAddedEditedAndDeletedFromTheOrderScreen() {
        signIn()
        openOrder(0)
        click(R.id.add_new)
        saveOnAddressScreen("Work", "Airport")
        assertEquals("Work", text(R.id.name, row(list(R.id.recycler1), 0)))
        // Only title, address and type are compared; any other fields the backend stores are
        // ignored.
        assertEquals(mapOf("title" to "Work", "address" to PLACES[AIRPORT], "type" to "WORK"),
            backend.addresses.single().fields.filterKeys { it in setOf("title", "address", "type") })

        row(list(R.id.recycler1), 0).performLongClick()
        dialog().findViewById<View>(R.id.basket_edit).performClick()
        // The edit changes only the name; single() shows the address was updated in place rather
        // than added again.
        saveOnAddressScreen("Office")
        assertEquals("Office", text(R.id.name, row(list(R.id.recycler1), 0)))
        assertEquals("Office", backend.addresses.single().fields["title"])

        row(list(R.id.recycler1), 0).performLongClick()
        dialog().findViewById<View>(R.id.basket_delete).performClick()
        // Deleting needs a second, confirming dialog, after which the order screen restarts
        // itself.
        dialog().findViewById<View>(R.id.confirm).performClick()
        val restart = waitForStart(OrderActivity::class.java)
        // The new copy answers home's request (205) in place of the finished one.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
        // The restarted screen is opened from that intent; with no addresses left, the backend is
        // empty and text1 shows again.
        openOrder(0, restart)
        assertEquals(0, backend.addresses.size)
        assertEquals(View.VISIBLE, view<View>(R.id.text1).visibility)
    }
}
