/*
 * Checks the coupon screen against the test backend: paging through the customer's coupons,
 * redeeming codes into the list, and the toast for each refused code or failed request. redeem()
 * types a code and presses add, the same way for every case.
 */
package com.norsaria.aman_android.main.coupons

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.aman_android.ListsTest
import com.norsaria.aman_android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class CouponsActivityTest : ListsTest() {

    // As the drawer opens it.
    private fun open() = start(CouponsActivity::class.java, Intent())

    private val CouponsActivity.rows get() = findViewById<RecyclerView>(R.id.recycler)

    private fun CouponsActivity.redeem(code: String) {
        findViewById<EditText>(R.id.code_text).setText(code)
        findViewById<View>(R.id.add_new).performClick()
    }

    @Test
    fun listsCouponsPageByPageAndStopsAtTheLast() {
        signIn()
        (1..12).forEach { backend.addCoupon("CODE$it", "Coupon $it", phone = "(+966)501234567") }
        val screen = open()
        screen.rows.waitForRows(10)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.no_data).visibility)
        assertEquals("Coupon 1", screen.rows.text(0, R.id.name))
        // The type field shows the coupon's code.
        assertEquals("CODE1", screen.rows.text(0, R.id.type))
        screen.rows.scrollToEnd()
        screen.rows.waitForRows(12)
        // Scrolling again after the twelfth row must ask for no third page.
        screen.rows.scrollToEnd()
        loaded()
        assertPages("coupons", "1", "2")
    }

    @Test
    fun redeemedCodesShowInTheList() {
        signIn()
        backend.addCoupon("SPRING24", "Spring")
        backend.addCoupon("SUMMER24", "Summer")
        val screen = open()
        loaded()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.no_data).visibility)
        // A padded code is accepted and sent trimmed as SPRING24, and the field is cleared
        // afterwards.
        screen.redeem(" SPRING24 ")
        loaded()
        assertEquals(View.VISIBLE, screen.rows.visibility)
        assertEquals("Spring", screen.rows.text(0, R.id.name))
        assertEquals("", screen.findViewById<EditText>(R.id.code_text).text.toString())
        assertEquals("SPRING24", backend.requests.last { it.path == "/api/user/use_coupon" }["code"])
        screen.redeem("SUMMER24")
        loaded()
        // The second redeemed coupon is listed after the first.
        assertEquals("Summer", screen.rows.text(1, R.id.name))
    }

    @Test
    fun refusedCodesAndServerErrorsShowTheirToasts() {
        signIn()
        backend.addCoupon("SPRING24", "Spring")
        val screen = open()
        loaded()
        fun refused(code: String, toast: Int) {
            screen.redeem(code)
            waitForToast(toast)
        }
        // A blank code is refused on the screen, without a request.
        refused("   ", R.string.code_is_require)
        assertTrue(backend.requests.none { it.path == "/api/user/use_coupon" })
        // Two characters are too short and twenty-one too long.
        refused("AB", R.string.the_number_of_characters_is_less_than_allowed)
        refused("A".repeat(21), R.string.the_number_of_characters_is_more_than_allowed)
        // An unknown code reaches the server and is refused there.
        refused("WINTER24", R.string.this_coupon_is_either_invalid_or_no_longer_available)
        backend.failNext("user/use_coupon", "global" to "server_error")
        refused("SPRING24", R.string.someError)
        // A server error adds no row and leaves the screen open.
        assertEquals(0, screen.rows.count())
        assertTrue(!screen.isFinishing)
        backend.failNext("user/use_coupon", "global" to "token_invalid")
        refused("SPRING24", R.string.token_invalid)
        // token_invalid ends the screen.
        assertTrue(screen.isFinishing)

        // Clears earlier toasts so the someError wait below needs a new one.
        ShadowToast.reset()
        backend.failNext("coupons", "global" to "server_error")
        val failed = open()
        waitForToast(R.string.someError)
        assertTrue(failed.isFinishing)
    }
}
