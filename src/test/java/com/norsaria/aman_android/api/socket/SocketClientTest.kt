package com.norsaria.aman_android.api.socket

import android.content.Intent
import android.net.ConnectivityManager
import com.norsaria.aman_android.R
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
        val provider = provider()
        backend.moveCar(provider, info["latitude"]!!.toDouble() + 0.001, info["longitude"]!!.toDouble())
        waitFor("the car") { main.fragment.cars.isNotEmpty() }

        backend.notProviderFound(id)
        waitForToast(R.string.there_is_no_provider_now)
        waitForCard(main, R.string.there_is_no_provider_now)

        // receiving_notification refreshes home.
        backend.acceptOrder(id, provider)
        waitFor("provider card") { main.shown(R.id.order_cart) && main.text(R.id.provider_name) == "Khalid" }
    }
}
