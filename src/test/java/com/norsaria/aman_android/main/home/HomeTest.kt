package com.norsaria.aman_android.main.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.norsaria.aman_android.AppTest
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.register.model.RegisterResult
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.fcm.FirebaseMessaging
import com.norsaria.aman_android.main.order.model.OrderModel
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** The home area's helpers: a signed-in customer, an order, a provider, pushes as Firebase delivers them. */
abstract class HomeTest : AppTest() {
    lateinit var user: RegisterResult.Data.User
    private var delivered = 0

    @Before
    fun customer() {
        user = signIn()
    }

    /** An immediate order of the customer, as the order screen sends it; returns its id. */
    fun order(): Int = ApiService.create(app).createOrder(OrderModel(car_type_id = "1", order_type = "immediate",
        payment_method_type = "cash", current_latitude = "24.7136", current_longitude = "46.6753",
        destination_latitude = "24.7743", destination_longitude = "46.7386")).blockingFirst().data!!.order!!.order_id!!.toInt()

    fun provider() = backend.addUser("(+966)509876543", name = "Khalid", type = "provider", extra = mapOf(
        "car_model" to "Camry", "car_color" to "White", "car_plate_number" to "1234",
        "car_plate_letter_left" to "A", "car_plate_letter_middle" to "B", "car_plate_letter_right" to "C"))

    private val homes = ArrayList<ActivityController<MainActivity>>()

    /** Home, closed after the test so that its event subscriptions and socket end with it. */
    fun home(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent?.setClass(app, MainActivity::class.java)).setup().also { homes += it }.get()

    @After
    fun closeHomes() {
        homes.forEach { it.pause().stop().destroy() }
        homes.clear()
    }

    /** Hands the pushes the stand-in has sent since the last call to the app, as Firebase would. */
    fun deliverPushes() = backend.pushes.drop(delivered).forEach { delivered++; push(it.data) }

    fun push(data: Map<String, String>) = Robolectric.buildService(FirebaseMessaging::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("aman@fcm.googleapis.com").setData(data).build())

    fun str(id: Int): String = app.getString(id)

    fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    fun requests(path: String) = synchronized(backend) { backend.requests.filter { it.path == "/api/$path" } }

    fun waitForHomeTitle(activity: Activity) =
        waitFor("choose trip place") { activity.text(R.id.mainTitle) == str(R.string.choose_trip_place) }

    fun waitForCard(activity: Activity, title: Int) = waitFor("card ${str(title)}") {
        activity.shown(R.id.order_cart_wait) && activity.text(R.id.title1) == str(title)
    }
}
