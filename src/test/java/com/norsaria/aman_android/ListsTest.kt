package com.norsaria.aman_android

import android.animation.Animator
import android.animation.ValueAnimator
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.main.order.model.OrderModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** A geocoder that knows every place: a name lies at 24.71,46.67, a point is "<lat>,<lng> Street". */
@Implements(Geocoder::class)
class AnyPlaceGeocoder {
    companion object {
        /** Set by a test: no point has an address, as for a spot the geocoder cannot resolve. */
        var noAddress = false
    }

    private fun address(lat: Double, lng: Double, line: String) =
        Address(Locale.ENGLISH).apply { latitude = lat; longitude = lng; setAddressLine(0, line) }

    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
        if (noAddress) emptyList() else listOf(address(lat, lng, "$lat,$lng Street"))

    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> = listOf(address(24.71, 46.67, "$name, Riyadh"))
}

/**
 * Robolectric has no hardware renderer, on which a circular reveal runs (it throws "detached
 * view"): here the reveal is a plain animator of the same radii.
 */
@Implements(ViewAnimationUtils::class)
class SoftwareReveal {
    companion object {
        @JvmStatic
        @Implementation
        fun createCircularReveal(view: View, x: Int, y: Int, startRadius: Float, endRadius: Float): Animator =
            ValueAnimator.ofFloat(startRadius, endRadius)
    }
}

/** What the list screens' tests share: rows of a RecyclerView, scrolling, and orders made through the API. */
@Config(shadows = [SoftwareReveal::class, AnyPlaceGeocoder::class])
abstract class ListsTest : AppTest() {

    // The loading overlay is kept across screens: none is left showing for the next test.
    @After
    fun closeDialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }

    /** Runs the frames due, so RecyclerViews lay out what their adapters hold. */
    fun frames() = shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)

    fun RecyclerView.row(i: Int): View {
        frames()
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun RecyclerView.text(i: Int, id: Int): String = row(i).findViewById<TextView>(id).text.toString()

    fun RecyclerView.count() = adapter!!.itemCount

    /** Scrolls to the last row, as the user does to reach the next page. */
    fun RecyclerView.scrollToEnd() {
        frames()
        scrollToPosition(count() - 1)
        frames()
    }

    /** Waits for [rows] rows, then checks the pages the screen asked [path] for. */
    fun RecyclerView.waitForRows(rows: Int) = waitFor("$rows rows (now ${count()})") { frames(); count() == rows }

    /** Waits until the loading overlay is gone, the screen's request answered. */
    fun loaded() = waitFor("the loading overlay to close") { ShadowDialog.getLatestDialog()?.isShowing != true }

    fun pagesAsked(path: String) = backend.requests.filter { it.path == "/api/$path" }.map { it["page"] }

    fun assertPages(path: String, vararg pages: String) = assertEquals(pages.toList(), pagesAsked(path))

    private val api get() = ApiService.create(app)

    private fun order(type: String, start: String? = null): Int {
        api.createOrder(OrderModel(car_type_id = "1", order_type = type, order_start_time = start, payment_method = "cash",
            current_latitude = "24.7000", current_longitude = "46.7000", destination_latitude = "24.7500",
            destination_longitude = "46.7500")).blockingFirst()
        return backend.orders.last().id
    }

    /** A trip of the signed-in customer, taken by a provider and delivered: it has its bill and transaction. */
    fun deliveredOrder(): Int {
        val provider = backend.users.values.firstOrNull { it.type == "provider" }?.id ?: backend.addUser("(+966)509999999",
            name = "Ali", type = "provider", extra = mapOf("latitude" to "24.70", "longitude" to "46.70", "car_type_id" to "1"))
        return order("immediate").also {
            backend.acceptOrder(it, provider)
            backend.startOrder(it)
            backend.deliverOrder(it)
        }
    }

    fun scheduledOrder(): Int =
        order("scheduled", SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(Date(System.currentTimeMillis() + 86_400_000)))
}
