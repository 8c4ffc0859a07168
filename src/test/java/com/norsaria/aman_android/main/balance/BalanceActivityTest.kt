/*
 * Checks the balance screen's transactions against the test backend: a delivered order leaves one
 * trip transaction, a credit is added by hand, and the rows, the detail dialog and a failed
 * payments request are verified.
 */
package com.norsaria.aman_android.main.balance

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.norsaria.aman_android.ListsTest
import com.norsaria.aman_android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class BalanceActivityTest : ListsTest() {

    // As the drawer opens it.
    private fun open() = start(BalanceActivity::class.java, Intent())

    @Test
    fun transactionsShowWithTheirDetails() {
        val user = signIn()
        val id = deliveredOrder()
        // single requires the delivered order to have left exactly one transaction.
        val trip = backend.transactions.single()
        // A 12.5 credit of type FROM for the same customer and order.
        backend.transactions += Backend.Transaction(backend.nextId(), user.user_id!!.toInt(), 12.5, "FROM", id)
        val rows = open().findViewById<RecyclerView>(R.id.recycler)
        rows.waitForRows(2)
        // The added credit is the first row, with its amount as creditor and the debtor field
        // empty.
        assertEquals(listOf("12.5", ""), listOf(rows.text(0, R.id.creditor), rows.text(0, R.id.debtor)))
        assertEquals("", rows.text(1, R.id.creditor))
        // The debtor text is parsed and compared within 0.005, so rounding in the shown amount
        // does not fail it.
        assertEquals(trip.amount, rows.text(1, R.id.debtor).toDouble(), 0.005)
        assertEquals("${app.getString(R.string.orderNumber)} : $id\nأجرة رحلة", rows.text(1, R.id.details))

        rows.row(1).findViewById<View>(R.id.container).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        fun shown(field: Int) = dialog.findViewById<TextView>(field).text.toString()
        assertEquals("$id", shown(R.id.orderNumber))
        assertEquals("Ali", shown(R.id.service_provider))
        assertEquals(String.format("%.2f SAR", trip.amount), shown(R.id.payment_amount_due))
        assertEquals("10.00 SAR", shown(R.id.initial_price))
        // This order shows the non-fixed price and hides the fixed price block.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.non_fixed_price).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.fixed_priceContainer).visibility)
        // No destination is shown for this order, so the field reads notFound.
        assertEquals(app.getString(R.string.notFound), shown(R.id.destination_address))
        dialog.findViewById<Button>(R.id.btnClose).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun serverErrorsAreShown() {
        signIn()
        backend.failNext("payments", "global" to "server_error")
        val screen = open()
        waitForToast(R.string.someError)
        // A failed payments request shows a toast and ends the screen.
        assertTrue(screen.isFinishing)
    }
}
