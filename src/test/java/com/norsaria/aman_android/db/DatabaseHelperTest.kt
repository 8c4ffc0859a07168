/*
 * Runs the local database helper, opening a new helper before each test. One test covers the
 * signed-in user row and the static flag. The other covers an order, its tracked points, and the
 * km the helper adds up from them. State strings "1" and "0" read back as true and false.
 */
package com.norsaria.aman_android.db

import com.norsaria.aman_android.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class DatabaseHelperTest : AppTest() {

    private lateinit var db: DatabaseHelper

    @Before
    fun openDatabase() {
        db = DatabaseHelper(app)
    }

    @Test
    fun keepsTheSignedInUser() {
        db.addUserState("7", "1", "tok", "customer", "", "en")
        // The empty fifth argument goes unchecked. State "1" reads back as true, and the latitude
        // starts at 0.0.
        db.localUser!!.let { assertEquals(listOf("7", true, "tok", "customer", "en", 0.0), listOf(it.id, it.state, it.token, it.type, it.lang, it.latLocation)) }
        assertTrue(db.getUserState("7"))
        // An id with no stored row also reads as false.
        assertFalse(db.getUserState("8"))

        db.addChangeUserLocation("7", 24.5, 46.25)
        db.updateUserLang("7", "ar")
        db.localUser!!.let { assertEquals(listOf(24.5, 46.25, "ar"), listOf(it.latLocation, it.longLocation, it.lang)) }
        db.updateUserState("7", "0")
        assertFalse(db.getUserState("7"))
        db.deleteUserState("7")
        assertNull(db.localUser)

        db.addStatic("s", "1")
        assertEquals(true, db.getStatic()!!.state)
        db.deleteStatic()
        assertNull(db.getStatic())
    }

    /**
     * time is the latitude times 1000, so 24.75 gives 24750, which latestLocation is checked
     * against below.
     */
    private fun point(lat: Double) = Locations(orderId = "100", providerId = "5", latitude = lat, longitude = 46.7, time = (lat * 1000).toLong())

    @Test
    fun keepsOrdersTheirPointsAndDistance() {
        db.AddOrder("100", "7")
        val order = db.getOpenedOrders().single()
        // A new order starts opened, with km 0.0 and not started.
        assertEquals(listOf("100", "7", true, 0.0, false), listOf(order.orderId, order.customerId, order.isOpened, order.km, order.isStarted))
        assertNull(db.getOrder("101"))
        assertEquals(false, db.orderHasLocations("100"))

        // Points are added in two batches, before and after updateOrder. The assertions below
        // expect latestLocations to give the first batch by default and the second batch with
        // true.
        listOf(24.70, 24.71, 24.72).forEach { db.addLocations(point(it)) }
        order.isStarted = true
        order.km = 2.5
        db.updateOrder(order)
        listOf(24.73, 24.75).forEach { db.addLocations(point(it)) }
        // A point for another order must not appear in any of order 100's lists.
        db.addLocations(Locations(orderId = "999", latitude = 1.0, longitude = 1.0))

        assertEquals(true, db.orderHasLocations("100"))
        assertEquals(listOf(true, 2.5), db.getOrder("100")!!.let { listOf(it.isStarted, it.km) })
        assertEquals(5, db.allLocation("100").size)
        assertEquals(0, db.allLocation("999").size)
        assertEquals(listOf(24.70, 24.71, 24.72), db.latestLocations("100").map { it.latitude })
        assertEquals(listOf(24.73, 24.75), db.latestLocations("100", true).map { it.latitude })
        assertEquals(24.70, db.firstLocation("100")!!.latitude!!, 0.0)
        assertEquals(listOf(24.75, 46.7, "5", 24750L), db.latestLocation("100")!!.let { listOf(it.latitude, it.longitude, it.providerId, it.time) })
        // 0.01 degree of latitude is about 1.108 km here; the stored km is added to the legs.
        assertEquals(2.5 + 2 * 1.108, db.calcKmForOrder("100"), 0.01)
        // Both calls expect 0.02 degrees on top of the stored 2.5 km. Each batch spans 0.02 (24.70
        // to 24.72 and 24.73 to 24.75), while all five points together would span 0.05.
        assertEquals(2.5 + 2 * 1.108, db.calcKmForOrder("100", true), 0.01)

        // Removing the points clears every location of the order but keeps the order and its
        // stored km.
        db.removeOldLocationsFromOrder("100")
        assertEquals(0, db.allLocation("100").size)
        // With fewer than two points the stored km stays.
        assertEquals(2.5, db.calcKmForOrder("100"), 0.0)
        db.addLocations(point(24.76))
        assertEquals(2.5, db.calcKmForOrder("100"), 0.0)
        // Once closed, the order is gone from both getOrder and the opened list.
        db.closeOrder("100")
        assertNull(db.getOrder("100"))
        assertTrue(db.getOpenedOrders().isEmpty())
    }
}
