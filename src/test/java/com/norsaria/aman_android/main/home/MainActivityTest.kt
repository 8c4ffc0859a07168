/*
 * Walks home through an order's life against the test backend and the pushes it sends: searching,
 * no provider, accepted, started with its running timer, and delivered with its bill and rating,
 * as well as cancelling, suspending, session-ending errors and the drawer. A backend change
 * reaches home only when deliverPushes() hands its pushes to the messaging service, so each
 * backend step is followed by that call. home() makes activities that HomeTest destroys after each
 * test, and waitFor polls for the cards, toasts and sheets that appear after asynchronous replies.
 * The bill sheet is found by its fragment tag "tag".
 */
package com.norsaria.aman_android.main.home

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.aman_android.AccountActivity
import com.norsaria.aman_android.Events
import com.norsaria.aman_android.R
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.account.profile.ProfileActivity
import com.norsaria.aman_android.main.address.AddressListActivity
import com.norsaria.aman_android.main.balance.BalanceActivity
import com.norsaria.aman_android.main.coupons.CouponsActivity
import com.norsaria.aman_android.main.language.LanguageChangeActivity
import com.norsaria.aman_android.main.order.OrderActivity
import com.norsaria.aman_android.main.pages.PagesActivity
import com.norsaria.aman_android.main.previousOrder.PreviousOrderActivity
import com.norsaria.aman_android.main.sheet.suspendOrder.SuspendOrderSheet
import com.norsaria.aman_android.splash.SplashActivity
import com.norsaria.aman_android.splash.board.BoardActivity
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MainActivityTest : HomeTest() {

    @Test
    fun homeShowsTheCardOfEachOrderStatus() {
        val main = home()
        waitForHomeTitle(main)
        assertTrue(main.shown(R.id.header))
        // With no order, neither card is shown.
        assertFalse(main.shown(R.id.order_cart) || main.shown(R.id.order_cart_wait))

        // Where to: the order screen, whose new order home shows once it returns.
        main.findViewById<View>(R.id.search).performClick()
        // Takes started activities one by one until the OrderActivity; if none was started, the
        // sequence ends and first throws.
        val search = generateSequence { shadowOf(main).nextStartedActivityForResult }
            .first { it.intent.component?.className == OrderActivity::class.java.name }
        // The request code home used must be 205.
        assertEquals(205, search.requestCode)
        val id = order()
        // The order is created first, then RESULT_OK with no data comes back, and home must reload
        // and show it.
        shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, null)
        waitForCard(main, R.string.we_are_processing_your_order)
        assertEquals(str(R.string.your_trip_will_start_soon), main.text(R.id.title2))
        assertEquals(str(R.string.cancel), main.text(R.id.refuse_button_text))

        backend.notProviderFound(id)
        deliverPushes()
        waitForToast(R.string.there_is_no_provider_now)
        waitForCard(main, R.string.there_is_no_provider_now)
        assertEquals(str(R.string.cancel_search), main.text(R.id.refuse_button_text))

        backend.acceptOrder(id, provider())
        deliverPushes()
        waitForToast(R.string.driver_was_assigned)
        waitFor("provider card") { main.shown(R.id.order_cart) }
        assertFalse(main.shown(R.id.order_cart_wait))
        assertEquals("Khalid", main.text(R.id.provider_name))
        assertEquals("Camry", main.text(R.id.description4))
        assertEquals("White", main.text(R.id.description5))
        // The plate reads as the number, a space, and the three letters A, B and C.
        assertEquals("1234 ABC", main.text(R.id.description2))
        assertTrue(main.shown(R.id.cancel_button))
        main.findViewById<View>(R.id.call_button).performClick()
        // The call button starts a dial intent for the provider's phone.
        val dial = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_DIAL }
        assertEquals("tel:(+966)509876543", dial.dataString)

        backend.startOrder(id)
        deliverPushes()
        waitForToast(R.string.provider_start_order)
        waitFor("trip started") { !main.shown(R.id.cancel_button) }
        assertTrue(main.shown(R.id.order_cart))
        // The trip timer ticks every second.
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(1))
        // Example: if the timer reads 00:58 after one second, three more ticks in 3.5 seconds give
        // (58+3)/60 = 1 minute and 61 % 60 = 1 second, so 01:01.
        val (m, s) = main.text(R.id.time_text_view).split(":").map { it.toInt() }
        looper.idleFor(Duration.ofMillis(3500))
        assertEquals("%02d:%02d".format(m + (s + 3) / 60, (s + 3) % 60), main.text(R.id.time_text_view))
        // and stops with the screen.
        closeHomes()
        // Moves the clock on after home is destroyed, so a leftover tick would run here and throw.
        looper.idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun hasOrdersErrorsEndTheSessionOrWarn() {
        for ((error, toast) in listOf("this_account_does_not_exist" to R.string.token_invalid,
                "token_invalid" to R.string.token_invalid, "token_expired" to null, "server_down" to R.string.someError)) {
            ShadowToast.reset()
            backend.failNext("orders/has_orders", "global" to error)
            home()
            toast?.let { waitForToast(it) }
            // Every error except server_down must open the account screen.
            if (toast != R.string.someError) waitForStart(AccountActivity::class.java)
            // No local user is left after any of the four rounds.
            assertNull(error, DatabaseHelper(app).localUser)
        }
        // Across the four rounds only one logout request is sent.
        assertEquals(1, requests("auth/logout").size)
    }

    @Test
    fun closedHomeIgnoresLateRepliesAndEvents() {
        val errors = ArrayList<Throwable>()
        lateinit var main: MainActivity
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            // The user leaves home while its has_orders request is still on its way.
            synchronized(backend) { main = home(); closeHomes() }
            waitFor("has_orders") { requests("orders/has_orders").isNotEmpty() }
            // Gives the late reply time to arrive before the looper runs it.
            Thread.sleep(500)
            idle()
            assertEquals(emptyList<Throwable>(), errors)
        } finally {
            // Passing null restores RxJava's default error handling.
            RxJavaPlugins.setErrorHandler(null)
        }
        Events.notifyLoggedInViaAnotherDevice("null")
        Events.notifyupgrade_request_approved("null")
        idle()
        // Its handlers would end the session through it (finishAffinity).
        assertFalse(main.isFinishing)
    }

    @Test
    fun cancelSearchingOrderAfterConfirming() {
        val id = order()
        val main = home()
        waitForCard(main, R.string.we_are_processing_your_order)
        // Each press of the refuse button opens a new confirmation, which is then the latest
        // dialog.
        fun confirmation(): AlertDialog {
            main.findViewById<View>(R.id.refuse_button).performClick()
            idle()
            return ShadowDialog.getLatestDialog() as AlertDialog
        }

        var dialog = confirmation()
        assertEquals(str(R.string.do_you_really_want_to_cancel_order), dialog.text(R.id.body))
        // The dialog's cancel button closes it without sending a request.
        dialog.findViewById<Button>(R.id.cancel)!!.performClick()
        assertFalse(dialog.isShowing)

        dialog = confirmation()
        backend.failNext("orders/cancel", "global" to "order_cannot_be_cancelled")
        dialog.findViewById<Button>(R.id.confirm)!!.performClick()
        waitForToast(R.string.someError)
        // The failed cancel leaves the dialog open for a retry.
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.confirm)!!.performClick()
        waitForToast(R.string.order_has_cancel_success)
        assertFalse(dialog.isShowing)
        waitForHomeTitle(main)
        // Both the failed and the successful attempt sent the order id.
        assertEquals(listOf("$id", "$id"), requests("orders/cancel").map { it["order_id"] })
        assertEquals("cancelled", backend.orders.single().status)
    }

    @Test
    fun suspendAcceptedOrderWithTheChosenReason() {
        val id = order()
        backend.acceptOrder(id, provider())
        val main = home()
        waitFor("provider card") { main.shown(R.id.order_cart) }
        fun sheet(): SuspendOrderSheet {
            main.findViewById<View>(R.id.cancel_button).performClick()
            idle()
            val sheet = main.supportFragmentManager.findFragmentByTag("bottomSheetDialog") as SuspendOrderSheet
            // The sheet's reasons load asynchronously, so it waits for all three rows.
            waitFor("reasons") { sheet.view?.findViewById<RecyclerView>(R.id.recycler)?.childCount == 3 }
            return sheet
        }

        sheet().requireView().findViewById<View>(R.id.cancel).performClick()
        idle()
        // Closing the sheet sends no suspend request.
        assertTrue(requests("orders/suspend_order").isEmpty())
        val reasons = sheet().requireView().findViewById<RecyclerView>(R.id.recycler)
        assertEquals(listOf("The driver is late", "The driver asked me to cancel", "I changed my mind"),
            (0..2).map { reasons.getChildAt(it).text(R.id.title) })
        // The first reason is sent with the key driver_is_late.
        reasons.getChildAt(0).findViewById<View>(R.id.container).performClick()
        waitForToast(R.string.order_has_cancel_success)
        waitForHomeTitle(main)
        val sent = requests("orders/suspend_order").single()
        assertEquals("$id", sent["order_id"])
        assertEquals("driver_is_late", sent["reason_key"])
    }

    @Test
    fun deliveredOrderShowsItsBillAndSendsTheRating() {
        val provider = provider()
        val main = homeOnDeliveredTrip(provider)
        val sheet = waitForBill(main)
        val order = backend.orders.single()
        assertEquals("Khalid", sheet.text(R.id.provider_name))
        assertEquals("Economy", sheet.text(R.id.car_type))
        // The amount is shown with two decimals.
        assertEquals("%.2f".format(order.amount), sheet.text(R.id.payment_amount))
        // No stars: the stand-in refuses the rating.
        sheet.findViewById<View>(R.id.rate).performClick()
        waitForToast(R.string.someError)
        // Four stars reach the backend as "4".
        sheet.findViewById<RatingBar>(R.id.rating).rating = 4f
        sheet.findViewById<EditText>(R.id.notes).setText("Smooth ride")
        sheet.findViewById<View>(R.id.rate).performClick()
        waitForToast(R.string.ratingSent)
        waitForHomeTitle(main)
        assertEquals("4", order.rating)
        assertEquals("Smooth ride", order.billNotes)
        // The rating names the provider's user id.
        assertEquals("$provider", requests("user/rate").last()["rateable_user_id"])
    }

    @Test
    fun cancelledBillRefreshesHome() {
        val main = homeOnDeliveredTrip()
        waitForBill(main)
        // The main title is empty while the bill sheet is shown.
        assertEquals("", main.text(R.id.mainTitle))
        val asked = requests("orders/has_orders").size
        (main.supportFragmentManager.findFragmentByTag("tag") as BillSheet).requireDialog().cancel()
        waitForHomeTitle(main)
        assertTrue(requests("orders/has_orders").size > asked)
    }

    @Test
    fun billErrorsOpenNoSheetAndABlockedAccountEndsTheSession() {
        val id = deliveredOrder()
        // The delivered notification's tap, so that only this home asks for the bill.
        val tap = Intent().putExtra("ServiceDelivered", true).putExtra("Order", """{"order_id":"$id"}""")
        backend.failNext("orders/bills/customer_bill", "global" to "bill_not_found")
        val main = home(tap)
        // bill_not_found shows the noInternet toast, and home opens no sheet.
        waitForToast(R.string.noInternet)
        waitForHomeTitle(main)
        assertNull(main.supportFragmentManager.findFragmentByTag("tag"))

        backend.failNext("orders/bills/customer_bill", "global" to "your_account_is_blocked_for_now")
        home(tap)
        waitForStart(AccountActivity::class.java)
        // The blocked-account toast shows and the local user is cleared.
        assertTrue(ShadowToast.showedToast(str(R.string.your_account_is_blocked_for_now)))
        assertNull(DatabaseHelper(app).localUser)
    }

    @Test
    fun deliveredNotificationOpensTheBill() {
        val id = deliveredOrder()
        deliverPushes()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification is found by the order id, and its content intent is the intent a tap
        // would start.
        val tap = shadowOf(manager.getNotification(id).contentIntent).savedIntent
        val sheet = waitForBill(home(tap))
        assertEquals("Khalid", sheet.text(R.id.provider_name))
        // The bill is asked for with the order id as bill_id.
        assertEquals("$id", requests("orders/bills/customer_bill").last()["bill_id"])
    }

    @Test
    fun drawerOpensEveryScreenAndLogsOut() {
        val main = home()
        // Only the two order-list entries send a Data extra, finished or scheduled; the others
        // send none.
        for ((entry, screen, data) in listOf(
                Triple(R.id.profile, ProfileActivity::class.java, null),
                Triple(R.id.previous_orders, PreviousOrderActivity::class.java, "finished"),
                Triple(R.id.scheduled_orders, PreviousOrderActivity::class.java, "scheduled"),
                Triple(R.id.addresses, AddressListActivity::class.java, null),
                Triple(R.id.coupons, CouponsActivity::class.java, null),
                Triple(R.id.balance, BalanceActivity::class.java, null),
                Triple(R.id.privacy_policy, PagesActivity::class.java, null),
                Triple(R.id.language, LanguageChangeActivity::class.java, null))) {
            main.findViewById<View>(entry).performClick()
            assertEquals(data, waitForStart(screen).getStringExtra("Data"))
        }
        main.findViewById<View>(R.id.logout).performClick()
        waitForStart(AccountActivity::class.java)
        // Logout sends the user's token as a Bearer header.
        assertEquals("Bearer ${user.token}", requests("auth/logout").single().header("Authorization"))
        assertTrue(main.isFinishing)
        assertNull(DatabaseHelper(app).localUser)
        start(SplashActivity::class.java)
        // With no session left, splash goes to the board screen.
        waitForStart(BoardActivity::class.java)
    }

    /** An order that Khalid took, drove and delivered; returns its id. */
    private fun deliveredOrder(): Int = order().also {
        backend.acceptOrder(it, provider())
        backend.startOrder(it)
        backend.deliverOrder(it)
    }

    /** Home on a trip that the provider took and started, then delivers it while home is shown. */
    private fun homeOnDeliveredTrip(provider: Int = provider()): MainActivity {
        val id = order()
        backend.acceptOrder(id, provider)
        backend.startOrder(id)
        // Pushes up to the start are delivered before home opens, so home first shows the provider
        // card.
        deliverPushes()
        val main = home()
        waitFor("provider card") { main.shown(R.id.order_cart) }
        backend.deliverOrder(id)
        deliverPushes()
        return main
    }

    private fun waitForBill(main: MainActivity): View {
        var sheet: BillSheet? = null
        // Polls until the sheet exists and its view is created; the lambda keeps the last fragment
        // it found.
        waitFor("bill") { sheet = main.supportFragmentManager.findFragmentByTag("tag") as BillSheet?; sheet?.view != null }
        return sheet!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * AlertDialog.findViewById may return null, so the result is asserted non-null.
     */
    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
}
