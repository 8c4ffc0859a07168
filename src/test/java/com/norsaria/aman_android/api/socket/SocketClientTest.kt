package com.norsaria.aman_android.api.socket

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.socket.model.MoveResponse
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.main.home.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Test

class SocketClientTest : HomeTest() {
    @Test
    fun socketSendsTheUserAndItsEventsRefreshHome() {
        val id = order()
        // The system keeps the last connectivity change; the home screen's receiver gets it and
        // connects the socket.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val main = home()
        waitForCard(main, R.string.we_are_processing_your_order)
        waitFor("send_user_info") { synchronized(backend) { backend.userInfos.isNotEmpty() } }
        val info = backend.userInfos.single()
        assertEquals(user.user_id, info["user_id"])
        assertEquals("customer", info["user_type"])
        assertEquals(user.token, info["token"])

        // A car near the point the app sent comes in index; the map is not ready, so none is drawn.
        // The cars are kept on the UI thread, which reads them.
        val adders = ArrayList<Thread>()
        main.fragment.cars = object : ArrayList<MoveResponse>() {
            override fun add(element: MoveResponse) = super.add(element).also { adders += Thread.currentThread() }
        }
        val provider = provider()
        backend.moveCar(provider, info["latitude"]!!.toDouble() + 0.001, info["longitude"]!!.toDouble())
        waitFor("the car") { main.fragment.cars.isNotEmpty() }
        assertEquals(listOf(Looper.getMainLooper().thread), adders)

        // Once the stored location has changed, the next provider event (order_finished,
        // provider_approved) sends it.
        DatabaseHelper(app).addChangeUserLocation(user.user_id, 24.7136, 46.6753)
        main.fragment.mSocket!!.provider_notify_user()
        waitFor("the new location") { synchronized(backend) { backend.userInfos.size == 2 } }
        assertEquals("24.7136", backend.userInfos.last()["latitude"])

        backend.notProviderFound(id)
        waitForToast(R.string.there_is_no_provider_now)
        waitForCard(main, R.string.there_is_no_provider_now)

        // receiving_notification refreshes home.
        backend.acceptOrder(id, provider)
        waitFor("provider card") { main.shown(R.id.order_cart) && main.text(R.id.provider_name) == "Khalid" }
    }
}
