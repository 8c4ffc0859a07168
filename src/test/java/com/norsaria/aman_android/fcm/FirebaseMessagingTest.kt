/*
 * Drives the app's FirebaseMessaging service with hand-built data messages and checks what each
 * notify_type leads to: a posted notification's title and text, a toast, a fresh orders/has_orders
 * request from home, or the end of the session. Each round clears the notification manager and,
 * where toasts matter, the toast shadow before pushing, so posted() and toast() see only what that
 * push made. The signed-in customer and push() come from HomeTest, and push() builds a new service
 * for every message. The last test shadows Firebase's instance-id class with TokenService and
 * checks that onNewToken ends in one device_details request.
 */
package com.norsaria.aman_android.fcm

import android.app.Notification
import android.app.NotificationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.norsaria.aman_android.AccountActivity
import com.norsaria.aman_android.R
import com.norsaria.aman_android.main.home.HomeTest
import com.norsaria.aman_android.splash.SplashActivity
import com.norsaria.aman_android.splash.board.BoardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import sun.misc.Unsafe

class FirebaseMessagingTest : HomeTest() {

    /**
     * A getter rather than a stored property, so the manager is looked up on each use and not
     * while the test object is being constructed.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    /**
     * singleOrNull gives null both when nothing was posted and when more than one notification
     * was, so the checks below demand exactly one notification per push.
     */
    private fun posted(): Notification? = shadowOf(manager).allNotifications.singleOrNull()

    /**
     * A missing title reads as the text "null" instead of throwing, because Kotlin's toString on a
     * nullable value returns "null".
     */
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun orderPushesPostTheirNotificationAndHomeReacts() {
        // The order is created before home opens, so home starts on that order's processing card.
        val id = order()
        val main = home()
        waitForCard(main, R.string.we_are_processing_your_order)
        // A null title means no notification may be posted; a null text means the body is not
        // checked; a null toast means no toast may appear.
        class Case(val type: String, val title: Int?, val text: Int?, val toast: Int?)
        for (case in listOf(
                Case("service_provider_complaint_has_arisen", R.string.requestOrder, R.string.complaint_has_arisen, R.string.there_is_complement_call_admin),
                Case("order_has_been_cancelled_by_admin", R.string.order_has_been_cancelled_by_admin,
                    R.string.order_has_been_cancelled_by_adminMsg, R.string.order_has_been_cancelled_by_admin),
                Case("service_provider_accepted", R.string.requestOrder, R.string.providerSelected, R.string.driver_was_assigned),
                Case("service_is_being_provided", R.string.requestOrder, R.string.provider_start_order, R.string.provider_start_order),
                Case("no_provider_in_your_place", null, null, R.string.there_is_no_provider_now),
                // Posted silently; its broadcast ("create") refreshes home.
                Case("order_resumed", R.string.requestOrder, R.string.orderResumed, null))) {
            manager.cancelAll()
            ShadowToast.reset()
            // The has_orders count before the push; the wait at the end of the round needs it to
            // grow, which shows that home refreshed.
            val refreshes = requests("orders/has_orders").size
            push(mapOf("notify_type" to case.type, "additional_data" to """{"order_id":"$id"}"""))
            // For no_provider_in_your_place both sides are null: the expected title is null and
            // posted() is null only if nothing was posted.
            assertEquals(case.type, case.title?.let(::str), posted()?.title())
            // Only the start of the body is compared, so the app may add more text after the
            // string resource.
            case.text?.let { assertTrue(case.type, posted()!!.text().startsWith(str(it))) }
            if (case.toast == null) {
                // Runs the main looper first, so a toast that was only queued would already show
                // and fail the null check.
                idle()
                assertNull(case.type, toast())
            } else waitForToast(case.toast)
            waitFor("refresh after ${case.type}") { requests("orders/has_orders").size > refreshes }
        }
    }

    @Test
    fun noProviderPushWithoutOrderStillReachesHome() {
        val main = home()
        waitForHomeTitle(main)
        // No additional_data here, so the push names no order id, yet home must still show its
        // toast.
        push(mapOf("notify_type" to "no_provider_in_your_place"))
        waitForToast(R.string.there_is_no_provider_now)
    }

    @Test
    fun plainMessagesShowTheirTitleAndBody() {
        for (type in listOf("ProviderToCustomer", "announcement", "customer_has_been_fined",
                "payment_amount_was_added_to_balance", "customer_payment_waiting_customer_confirmation", "custom")) {
            manager.cancelAll()
            // These types carry their own title and body, which must appear unchanged in the
            // notification.
            push(mapOf("notify_type" to type, "title" to "Title $type", "body" to "Body $type"))
            assertEquals("Title $type", posted()!!.title())
            assertEquals("Body $type", posted()!!.text())
        }
    }

    @Test
    fun sessionEndingPushesReturnToThePhoneScreen() {
        for ((type, title, toast) in listOf(
                Triple("logged_in_via_another_device", R.string.sign_in, R.string.token_invalid),
                Triple("upgrade_request_approved", R.string.joinAsProvider, R.string.joinAsProviderMsg))) {
            // A different phone number for each type: 28 characters give "(+966)501111128" and 24
            // give "(+966)501111124", so each round signs in a different account.
            signIn("(+966)5011111" + type.length)
            val main = home()
            waitForHomeTitle(main)
            push(mapOf("notify_type" to type))
            assertEquals(str(title), posted()!!.title())
            waitForToast(toast)
            waitForStart(AccountActivity::class.java)
            // Home is finishing once the account screen has started.
            assertTrue(main.isFinishing)
            // Started again, the app no longer finds a session.
            start(SplashActivity::class.java)
            waitForStart(BoardActivity::class.java)
        }
    }

    @Test
    @Config(shadows = [TokenService::class], instrumentedPackages = ["com.google.firebase.iid"])
    fun newTokenIsSentWithTheDevice() {
        // Builds and creates the service, then calls onNewToken directly, as Firebase would on a
        // token change.
        Robolectric.buildService(FirebaseMessaging::class.java).create().get().onNewToken("token-1")
        // The request is sent off the test thread, so it is polled for.
        waitFor("device_details") { requests("device_details").isNotEmpty() }
        val sent = requests("device_details").single()
        assertEquals("token-1", sent["fcm_token"])
        assertEquals("add", sent["op_type"])
        // The user id is the customer that HomeTest signs in before each test.
        assertEquals(user.user_id, sent["user_id"])
    }

    /** Stands in for Firebase's instance-id service, which cannot be reached here: it has the token "token-1". */
    @Implements(FirebaseInstanceId::class)
    class TokenService {
        /**
         * Returns an already-completed task, so any listener on it gets the device-1 and token-1
         * result without Firebase.
         */
        @Implementation
        fun getInstanceId(): Task<InstanceIdResult> = Tasks.forResult(object : InstanceIdResult {
            override fun getId() = "device-1"
            override fun getToken() = "token-1"
        })

        companion object {
            // JvmStatic makes this a static method, which is what a shadow needs to replace the
            // static FirebaseInstanceId.getInstance().
            @JvmStatic
            @Implementation
            // Made without its constructor, which needs a configured Firebase, and joined to this shadow.
            fun getInstance(): FirebaseInstanceId = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
                .let { (it.get(null) as Unsafe).allocateInstance(FirebaseInstanceId::class.java) as FirebaseInstanceId }
                .also { FirebaseInstanceId::class.java.getDeclaredField("__robo_data__").apply { isAccessible = true }.set(it, TokenService()) }
        }
    }
}
