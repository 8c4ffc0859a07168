/*
 * Robolectric tests of ordering a ride once the destination is set. The flow runs through the car
 * sheet ("bottomSheetDialog"), the payment sheet ("bottomSheetDialog2") and the time sheet
 * ("bottomSheetDialog3") to the orders/create request. The tests check the parameters sent, the
 * toast for each server refusal, sheets dropped when the device turns, and sheets closed before
 * their replies arrive. orderToAirport sets up a screen with the airport as destination,
 * orderGoesOn finishes an order from there, and sentOrder returns the parameters of the single
 * create request.
 */
package com.norsaria.aman_android.main.order

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.google.gson.Gson
import com.norsaria.aman_android.R
import com.norsaria.aman_android.main.home.MainActivity
import com.norsaria.aman_android.main.sheet.chooseCar.ChooseCarSheet
import com.norsaria.aman_android.main.sheet.suspendOrder.SuspendOrderSheet
import com.orhanobut.hawk.Hawk
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class OrderRideTest : OrderTestBase() {

    /**
     * Minutes are the finest unit compared, and English digits match the order_start_time values
     * sent.
     */
    private fun format(date: Date) = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(date)

    private fun sentOrder(): Map<String, String> {
        until("the order sent") { requests("/api/orders/create").isNotEmpty() }
        // single() fails if the order was sent more than once.
        return requests("/api/orders/create").single().params
    }

    @Test
    fun aRideOrderedFromHomeReachesTheServerWithTheChoicesMadeAndHomeShowsIt() {
        signIn()
        saveAddress("Airport", AIRPORT)
        // The coupon is added for the signed-in phone number, so the payment sheet lists it.
        val coupon = backend.addCoupon("WELCOME", phone = "(+966)501234567")
        Hawk.put("text", Gson().toJson(HOME)) // where home's map stands
        val main = start(MainActivity::class.java)
        main.findViewById<View>(R.id.search).performClick()
        // The intent that home's search started is kept so that the order screen's result can be
        // delivered back to home later.
        val intent = waitForStart(OrderActivity::class.java)
        openOrder(1, intent)
        row(list(R.id.recycler1), 0).performClick()

        // The car chosen here is expected to go out as car_type_id "3"; credit is never clicked,
        // so the payment stays cash.
        val payment = chooseCar(2)
        row(list(R.id.recycler, payment), 0).performClick()
        click(R.id.ok, payment)
        // The time is taken before and after the order is sent, so the test still passes if the
        // minute changes in between.
        val before = format(Date())
        click(R.id.ok, sheet("bottomSheetDialog3"))
        val sent = sentOrder()
        assertTrue(sent["order_start_time"], sent["order_start_time"] in setOf(before, format(Date())))
        assertEquals(mapOf("car_type_id" to "3", "payment_method" to "cash", "payment_method_type" to "coupon",
            "payment_method_id" to "$coupon", "payment_method_code" to "WELCOME", "order_type" to "immediate",
            "current_address" to PLACES[HOME], "current_latitude" to "${HOME.latitude}",
            "destination_address" to PLACES[AIRPORT], "destination_latitude" to "${AIRPORT.latitude}"),
            sent.filterKeys { it in setOf("car_type_id", "payment_method", "payment_method_type", "payment_method_id",
                "payment_method_code", "order_type", "current_address", "current_latitude", "destination_address", "destination_latitude") })

        until("the order screen closes") { order.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(order).resultCode)
        // The result is handed to home by hand, as Robolectric does not deliver it itself.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(order).resultIntent)
        until("home shows the waiting order") { main.findViewById<View>(R.id.order_cart_wait).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.we_are_processing_your_order), text(R.id.title1, main.window.decorView))
    }

    @Test
    fun aCodeRedeemedInThePaymentSheetGoesByCardWithAScheduledTime() {
        signIn()
        saveAddress("Airport", AIRPORT)
        val coupon = backend.addCoupon("RAMADAN")
        openOrder(1)
        row(list(R.id.recycler1), 0).performClick()
        val payment = chooseCar()
        click(R.id.add_new, payment)
        waitForToast(R.string.code_is_require)
        // Each rejected code must give its own toast; RAMADAN gives none and is added as the first
        // row.
        listOf("AB" to R.string.the_number_of_characters_is_less_than_allowed,
            "NOPE1" to R.string.this_coupon_is_either_invalid_or_no_longer_available, "RAMADAN" to null).forEach { (code, toast) ->
            view<EditText>(R.id.code_text, payment).setText(code)
            click(R.id.add_new, payment)
            toast?.let { waitForToast(it) }
        }
        val redeemed = row(list(R.id.recycler, payment), 0)
        assertEquals("RAMADAN", text(R.id.type, redeemed))
        // Clicking credit before the redeemed row makes the order go by credit card while still
        // using the coupon.
        click(R.id.credit, payment)
        redeemed.performClick()
        click(R.id.ok, payment)

        val time = sheet("bottomSheetDialog3")
        click(R.id.scheduled, time)
        click(R.id.date_layout, time)
        var picker: DatePickerDialog? = null
        // The date picker fragment is looked up repeatedly until it exists and has a view, because
        // its OK button is reached through that view.
        until("the date picker") { picker = order.supportFragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog?; picker?.view != null }
        // Tomorrow's date, so that the scheduled time lies in the future.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        picker!!.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker!!.requireView().findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        click(R.id.time_layout, time)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(10, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        click(R.id.ok, time)
        // The expected start time is tomorrow at 10:30, matching the date and time picked above.
        day.set(Calendar.HOUR_OF_DAY, 10)
        day.set(Calendar.MINUTE, 30)
        assertEquals(mapOf("payment_method" to "credit_card", "payment_method_type" to "coupon", "payment_method_id" to "$coupon",
            "order_type" to "scheduled", "order_start_time" to format(day.time)),
            sentOrder().filterKeys { it in setOf("payment_method", "payment_method_type", "payment_method_id", "order_type", "order_start_time") })
        until("the order screen closes") { order.isFinishing }
    }

    @Test
    fun theOrderNeedsACarAndEachRefusalOfTheServerGivesItsToast() {
        signIn()
        saveAddress("Airport", AIRPORT)
        openOrder(1)
        row(list(R.id.recycler1), 0).performClick()
        click(R.id.next_stage)
        val cars = sheet("bottomSheetDialog")
        // OK with no car chosen gives a toast and does not open the payment sheet.
        click(R.id.ok, cars)
        waitForToast(R.string.you_have_to_choose_car_type)
        assertNull(order.supportFragmentManager.findFragmentByTag("bottomSheetDialog2"))
        click(R.id.close, cars)

        // Each server error code must give its own toast, except daily_limit_reached, which falls
        // back to someError.
        listOf("user_has_unfinished_orders" to R.string.user_has_unfinished_orders,
            "you_dont_have_permission_to_proceed" to R.string.you_dont_have_permission_to_proceed,
            "you_cannot_request_a_service_unless_you_pay_your_debt" to R.string.you_cannot_request_a_service_unless_you_pay_your_debt,
            "this_service_is_not_valid" to R.string.this_service_is_not_valid,
            "this_coupon_is_either_invalid_or_no_longer_available" to R.string.this_coupon_is_either_invalid_or_no_longer_available,
            "daily_limit_reached" to R.string.someError,
            "token_invalid" to R.string.token_invalid).forEach { (error, toast) ->
            backend.failNext("orders/create", "global" to error)
            // Every refusal sends the user back to the car sheet, so each round passes through the
            // car and time sheets again.
            click(R.id.ok, chooseCar())
            click(R.id.ok, sheet("bottomSheetDialog3"))
            waitForToast(toast)
        }
        // By the end of the refusals the order screen is finishing and no order was stored.
        assertTrue(order.isFinishing)
        assertEquals(0, backend.orders.size)
    }

    private fun orderToAirport() {
        signIn()
        saveAddress("Airport", AIRPORT)
        openOrder(1)
        row(list(R.id.recycler1), 0).performClick()
    }

    private fun orderGoesOn() {
        click(R.id.ok, chooseCar())
        click(R.id.ok, sheet("bottomSheetDialog3"))
        until("the order sent") { requests("/api/orders/create").isNotEmpty() }
    }

    /**
     * The suspend sheet is shown directly, with an empty callback and the tag "suspend".
     */
    private fun suspendSheet() = SuspendOrderSheet.getInstance(order) {}.show(order.supportFragmentManager, "suspend")

    /** The device turns with the sheet [tag] shown: the screen comes back without it, and the order goes on. */
    private fun turnWith(tag: String) {
        sheet(tag)
        // recreate() builds a new activity instance, so order is reassigned before anything else
        // is looked up.
        order = orderScreen.recreate().get()
        until("the screen back without $tag") {
            // The wait also needs the saved address listed again, so the row tapped next belongs
            // to the new screen.
            order.supportFragmentManager.findFragmentByTag(tag) == null && list(R.id.recycler1).adapter!!.itemCount == 1
        }
        row(list(R.id.recycler1), 0).performClick()
        orderGoesOn()
    }

    @Test
    fun theCarSheetClosesWhenTheDeviceTurns() {
        orderToAirport()
        click(R.id.next_stage)
        turnWith("bottomSheetDialog")
    }

    @Test
    fun thePaymentSheetClosesWhenTheDeviceTurns() {
        orderToAirport()
        chooseCar()
        turnWith("bottomSheetDialog2")
    }

    @Test
    fun theTimeSheetClosesWhenTheDeviceTurns() {
        orderToAirport()
        click(R.id.ok, chooseCar())
        turnWith("bottomSheetDialog3")
    }

    @Test
    fun theSuspendSheetClosesWhenTheDeviceTurns() {
        orderToAirport()
        suspendSheet()
        turnWith("suspend")
    }

    /**
     * The sheet [tag] is closed before the reply to what [send] asks: no loading stays, and the late reply is dropped,
     * with no "no internet" toast. An error in a reply's handler ends the app, as it does on a device (RxJava hands
     * it to the thread's handler).
     */
    private fun closeBeforeTheReply(tag: String, send: () -> Unit) {
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Rethrowing from the handler makes an error in a late reply's handler fail the test
        // instead of being lost.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        try {
            // Sending and closing run under backend's monitor, so the sheet is closed before the
            // reply is handled.
            synchronized(backend) {
                send()
                click(R.id.close, sheet(tag))
            }
            until("no loading left") { ShadowDialog.getShownDialogs().none { it.isShowing } }
            orderGoesOn()
            // A reply dropped after the sheet closed must not show the no-internet toast.
            assertFalse(ShadowToast.showedToast(app.getString(R.string.noInternet)))
        } finally {
            // The original handler is restored even when the test fails.
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
    }

    @Test
    fun theCarSheetClosedBeforeTheCarsComeLeavesNoErrorOrLoading() {
        orderToAirport()
        closeBeforeTheReply("bottomSheetDialog") { click(R.id.next_stage) }
    }

    @Test
    fun thePaymentSheetClosedBeforeTheCouponsComeLeavesNoErrorOrLoading() {
        orderToAirport()
        click(R.id.next_stage)
        val cars = sheet("bottomSheetDialog")
        row(list(R.id.recycler, cars), 0).performClick()
        // The cars reply is already in, and only the payment sheet's coupon request is in flight
        // when it closes.
        closeBeforeTheReply("bottomSheetDialog2") { click(R.id.ok, cars) }
    }

    @Test
    fun thePaymentSheetClosedBeforeARedeemedCodeIsAnsweredLeavesNoErrorOrLoading() {
        orderToAirport()
        val payment = chooseCar()
        // An invalid code means the late reply would be a refusal, which must also be dropped
        // quietly.
        view<EditText>(R.id.code_text, payment).setText("NOPE1")
        closeBeforeTheReply("bottomSheetDialog2") { click(R.id.add_new, payment) }
    }

    @Test
    fun theSuspendSheetClosedBeforeTheReasonsComeLeavesNoErrorOrLoading() {
        orderToAirport()
        closeBeforeTheReply("suspend") { suspendSheet() }
    }

    @Test
    fun aCarWithoutAPricePerKmCostsItsInitialPrice() {
        orderToAirport()
        click(R.id.next_stage)
        val cars = sheet("bottomSheetDialog")
        val sheet = order.supportFragmentManager.findFragmentByTag("bottomSheetDialog") as ChooseCarSheet
        // The sheet's data list is replaced in place, so the cars must have arrived before the
        // first one is edited.
        until("the cars") { sheet.data!!.size == 3 }
        sheet.data!![0] = sheet.data!![0].copy(price_per_km = null) // as a server that leaves it out sends it
        // The adapter is told of the change so the first row is bound again with the missing price
        // per km.
        list(R.id.recycler, cars).adapter!!.notifyDataSetChanged()
        row(list(R.id.recycler, cars), 0).performClick()
        // With no price per km the cost is the initial 10 alone, shown as "10.00", whatever the
        // route distance.
        assertEquals(app.getString(R.string.theExpectedCostOfTheTrip) + " 10.00 SAR", text(R.id.textView4, cars))
        click(R.id.ok, cars)
        // A car without a price per km can still be chosen, and the payment sheet opens.
        sheet("bottomSheetDialog2")
    }
}
