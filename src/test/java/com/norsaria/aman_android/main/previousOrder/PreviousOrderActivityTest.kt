/*
 * Drives PreviousOrderActivity against the test backend. Each test signs in, seeds orders, opens
 * the screen with "finished" or "scheduled" in the Data extra, and then checks the rows, the
 * sheets a row opens, and the orders and requests the backend ends with. A sheet is looked up by
 * its fragment tag once its dialog is showing. A pull-to-refresh is made by calling
 * SwipeRefreshLayout's listener directly. Paging is checked at ten rows a page, with the newest
 * order in row 0.
 */
package com.norsaria.aman_android.main.previousOrder

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.norsaria.aman_android.ListsTest
import com.norsaria.aman_android.Events
import com.norsaria.aman_android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PreviousOrderActivityTest : ListsTest() {

    // As the drawer's previous_orders and scheduled_orders open it.
    private fun open(type: String) = start(PreviousOrderActivity::class.java, Intent().putExtra("Data", type))

    private val PreviousOrderActivity.rows get() = findViewById<RecyclerView>(R.id.recycler)

    private fun PreviousOrderActivity.sheet(tag: String): View {
        // waitFor only reports the condition, so the fragment is looked up a second time on the
        // next line.
        waitFor("sheet $tag") { (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    /** A pull on the list at its top: SwipeRefreshLayout calls its listener once the pull is released. */
    private fun PreviousOrderActivity.pull() {
        // mListener is private to SwipeRefreshLayout, so it is read by reflection.
        // getDeclaredField throws NoSuchFieldException if the field is not there. Calling
        // onRefresh skips the drag and the spinner.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(findViewById(R.id.swipe)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun finishedOrderShowsItsBillAndTakesARating() {
        signIn()
        val id = deliveredOrder()
        val o = backend.orders.single()
        val screen = open("finished")
        screen.rows.waitForRows(1)
        assertEquals("$id", screen.rows.text(0, R.id.order_id))
        assertEquals("Economy", screen.rows.text(0, R.id.car_type))
        assertEquals("24.75,46.75 Street", screen.rows.text(0, R.id.address_to))
        assertEquals(String.format("%.2f SAR", o.amount), screen.rows.text(0, R.id.price))
        // A delivered order's row must offer no cancel.
        assertEquals(View.GONE, screen.rows.row(0).findViewById<View>(R.id.cancel).visibility)
        screen.rows.row(0).findViewById<View>(R.id.rating).performClick()

        val bill = screen.sheet("tag")
        assertEquals("Ali", bill.findViewById<TextView>(R.id.provider_name).text.toString())
        bill.findViewById<RatingBar>(R.id.rating).rating = 4f
        bill.findViewById<Button>(R.id.rate).performClick()
        waitForToast(R.string.ratingSent)
        // The backend keeps the rating as the string it was sent.
        assertEquals("4", o.rating)
        // Once rated, the row no longer offers rating.
        assertEquals(View.GONE, screen.rows.row(0).findViewById<View>(R.id.rating).visibility)
    }

    @Test
    fun scheduledOrderIsSuspendedWithAReason() {
        signIn()
        val id = scheduledOrder()
        val screen = open("scheduled")
        assertEquals(app.getString(R.string.scheduled_order), screen.findViewById<TextView>(R.id.header_title).text.toString())
        screen.rows.waitForRows(1)
        assertEquals("$id", screen.rows.text(0, R.id.order_id))
        assertEquals(View.GONE, screen.rows.row(0).findViewById<View>(R.id.price_section).visibility)
        assertEquals(View.GONE, screen.rows.row(0).findViewById<View>(R.id.rating).visibility)
        // Opens the cancel sheet anew on each call and waits for its three reasons, so it can be
        // used once to back out and once to suspend.
        fun reasons(): View {
            screen.rows.row(0).findViewById<View>(R.id.cancel).performClick()
            return screen.sheet("bottomSheetDialog").also { it.findViewById<RecyclerView>(R.id.recycler).waitForRows(3) }
        }
        // Backing out of the sheet must send no suspend_order request, checked only after
        // loaded().
        reasons().findViewById<View>(R.id.cancel).performClick()
        loaded()
        assertTrue(backend.requests.none { it.path == "/api/orders/suspend_order" })

        val reasons = reasons().findViewById<RecyclerView>(R.id.recycler)
        // The third reason's key must be changed_my_mind for the assertion below to hold.
        reasons.row(2).findViewById<View>(R.id.container).performClick()
        waitForToast(R.string.order_has_cancel_success)
        assertEquals("suspended" to "changed_my_mind", backend.orders.single().let { it.status to it.reason })
        // A suspended order no longer has the status the scheduled list filters on, so the list
        // becomes empty.
        assertEquals(0, screen.rows.count())
    }

    @Test
    fun pagesUntilNoMoreAndRefreshesOnPull() {
        signIn()
        // Twelve orders make two pages: ten rows, then two.
        val ids = (1..12).map { scheduledOrder() }
        val screen = open("scheduled")
        screen.rows.waitForRows(10)
        assertEquals("${ids.last()}", screen.rows.text(0, R.id.order_id))
        screen.rows.scrollToEnd()
        screen.rows.waitForRows(12)
        // A second scroll to the end, with every order loaded, must not ask for a third page.
        screen.rows.scrollToEnd()
        loaded()
        assertPages("orders", "1", "2")
        assertEquals("scheduled", backend.requests.last()["type"])

        // Added after loading, so it can appear only through a reload.
        val newest = scheduledOrder()
        screen.rows.scrollToPosition(0)
        frames()
        screen.pull()
        loaded()
        // The refresh starts again at page 1, so the list drops from 12 rows back to 10, with the
        // new order first.
        assertEquals(10, screen.rows.count())
        assertEquals("$newest", screen.rows.text(0, R.id.order_id))
        assertPages("orders", "1", "2", "1")

        // A complaint on an order reloads the list as a pull does, also while it is scrolled down.
        screen.rows.scrollToEnd()
        // The thirteenth row is there only after page 2 has loaded again.
        screen.rows.waitForRows(13)
        Events.notifyComplaintHasArisen("$newest")
        screen.rows.waitForRows(10)
        assertEquals("$newest", screen.rows.text(0, R.id.order_id))
    }

    @Test
    fun eventsNoLongerReachAClosedScreen() {
        signIn()
        scheduledOrder()
        val screen = Robolectric.buildActivity(PreviousOrderActivity::class.java,
            Intent(app, PreviousOrderActivity::class.java).putExtra("Data", "scheduled")).setup()
        screen.get().rows.waitForRows(1)
        // The events below are sent after destroy. The row count must stay at 1 and the screen
        // must not finish.
        screen.pause().stop().destroy()
        Events.notifyComplaintHasArisen("1")
        Events.notify_provider_start_order("1")
        idle()
        assertEquals(1, screen.get().rows.count())
        assertTrue(!screen.get().isFinishing)
    }

    @Test
    fun serverErrorsAreShown() {
        signIn()
        // Only the next orders request fails. The screen must show someError and finish.
        backend.failNext("orders", "global" to "server_error")
        val screen = open("finished")
        waitForToast(R.string.someError)
        assertTrue(screen.isFinishing)
    }
}
