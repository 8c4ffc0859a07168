package com.norsaria.aman_android.main.order

import android.app.Dialog
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.Request
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.norsaria.aman_android.AppTest
import com.norsaria.aman_android.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Locale
import kotlin.math.abs

val HOME = LatLng(24.7136, 46.6753)
val MALL = LatLng(24.7743, 46.7386)
val AIRPORT = LatLng(24.9576, 46.6988)
val PLACES = mapOf(HOME to "King Fahd Road, Riyadh", MALL to "Riyadh Park Mall", AIRPORT to "King Khalid Airport, Riyadh")

/** The Geocoder knows three places: by a part of their name, and by the point nearest to the one asked. */
@Implements(Geocoder::class)
class PlacesGeocoder {
    private fun address(p: Map.Entry<LatLng, String>) =
        Address(Locale.ENGLISH).apply { setAddressLine(0, p.value); latitude = p.key.latitude; longitude = p.key.longitude }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(address(PLACES.entries.minByOrNull { abs(it.key.latitude - latitude) + abs(it.key.longitude - longitude) }!!))

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        PLACES.entries.filter { it.value.contains(locationName, true) }.map(::address)
}

/** The order screen opened as home's search opens it, on a signed-in customer with saved addresses. */
@Config(shadows = [PlacesGeocoder::class], qualifiers = "w360dp-h740dp")
abstract class OrderTestBase : AppTest() {
    lateinit var orderScreen: ActivityController<OrderActivity>
    lateinit var order: OrderActivity

    /** Runs the main looper with the clock moving, so layouts, animations and replies happen. */
    fun until(what: String, done: () -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    fun saveAddress(title: String, at: LatLng, type: String = "HOME") {
        backend.addresses += Backend.Address(backend.nextId(), backend.users.keys.first(),
            mapOf("title" to title, "address" to PLACES[at]!!, "latitude" to "${at.latitude}", "longitude" to "${at.longitude}", "type" to type))
    }

    fun orderIntent() = Intent().putExtra("Data", Gson().toJson(HOME))

    fun openOrder(rows: Int, intent: Intent = orderIntent()): OrderActivity {
        orderScreen = Robolectric.buildActivity(OrderActivity::class.java, intent.setClass(app, OrderActivity::class.java)).setup()
        order = orderScreen.get()
        until("$rows saved addresses") { list(R.id.recycler1).adapter!!.itemCount + list(R.id.recycler2).adapter!!.itemCount >= rows }
        return order
    }

    fun <T : View> view(id: Int, root: View = order.window.decorView): T = root.findViewById(id)
    fun list(id: Int, root: View = order.window.decorView) = view<RecyclerView>(id, root)
    fun text(id: Int, root: View = order.window.decorView) = view<TextView>(id, root).text.toString()
    fun click(id: Int, root: View = order.window.decorView) = view<View>(id, root).performClick()

    /** Row [i] of a list once it is laid out. */
    fun row(list: RecyclerView, i: Int): View {
        var row: View? = null
        until("row $i") { list.scrollToPosition(i); row = list.findViewHolderForAdapterPosition(i)?.itemView; row != null }
        return row!!
    }

    /** Types into a place field and picks the first suggestion, as a tap on it does. */
    fun pickPlace(field: AutoCompleteTextView, typed: String) {
        field.setText(typed)
        until("suggestions for $typed") { field.adapter.count > 0 && field.adapter.getItem(0).toString().contains(typed) }
        field.setText(field.adapter.getItem(0).toString())
        field.onItemClickListener.onItemClick(null, null, 0, 0)
        idle()
    }

    /** The dialog shown last, once it is on screen. */
    fun dialog(): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        until("the dialog on screen") { dialog.window!!.decorView.isAttachedToWindow }
        return dialog
    }

    /** The sheet shown under [tag], once its view exists. */
    fun sheet(tag: String): View {
        var sheet: Fragment? = null
        until("sheet $tag") { sheet = order.supportFragmentManager.findFragmentByTag(tag); (sheet as DialogFragment?)?.dialog?.isShowing == true }
        return sheet!!.requireView()
    }

    fun requests(path: String): List<Request> = synchronized(backend) { backend.requests.filter { it.path == path } }

    fun directions(from: LatLng, to: LatLng) = requests("/maps/api/directions/json")
        .any { it["origin"] == "${from.latitude},${from.longitude}" && it["destination"] == "${to.latitude},${to.longitude}" }

    /** next_stage, then a car (row [car]) and OK; the payment sheet is returned. */
    fun chooseCar(car: Int = 0): View {
        click(R.id.next_stage)
        val cars = sheet("bottomSheetDialog")
        row(list(R.id.recycler, cars), car).performClick()
        click(R.id.ok, cars)
        return sheet("bottomSheetDialog2")
    }
}
