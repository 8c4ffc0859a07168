/*
 * Turns incoming Firebase Cloud Messaging data messages into local notifications, app broadcasts
 * and, for some types, session teardown. onMessageReceived reads the "notify_type" key of the data
 * map and routes on it. Informational types go straight to NotificationUtil.showNormal. Every
 * other type first has its "additional_data" JSON parsed into an order and a ScheduleOrder, then
 * goes to a per-type private handler. Most handlers pick texts in the stored user's language, show
 * a notification, then send an explicit broadcast to EventsBroadcastReceiver with the order as
 * JSON in the "Data" extra. Two handlers also clear stored login state, and one of them ends the
 * process.
 */
package com.norsaria.aman_android.fcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.norsaria.aman_android.EventsBroadcastReceiver
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.register.model.RegisterResult
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.main.home.MainActivity
import com.norsaria.aman_android.main.order.model.OrderResult
import com.norsaria.aman_android.splash.SplashActivity
import com.norsaria.aman_android.utils.NotificationUtil
import com.norsaria.aman_android.utils.getPref
import com.norsaria.aman_android.utils.getStringInLocale
import com.norsaria.aman_android.utils.putPref
import com.orhanobut.hawk.Hawk
import java.util.Random
import kotlin.system.exitProcess

/**
 * As a FirebaseMessagingService subclass it receives token changes and data messages. Every
 * private handler below runs inside the single outer try of onMessageReceived, so its exceptions
 * are logged there rather than escaping.
 */
class FirebaseMessaging : FirebaseMessagingService() {

    /**
     * The fresh token string is not forwarded; only this service is passed to NotificationUtil as
     * the context for registration.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        NotificationUtil.registerFcmToken(this)
    }

    /**
     * Minimal shape used to pull just order_id out of "additional_data" for the no-provider case.
     * Gson fills it from the JSON key of the same name, so the same payload that yields an order
     * also yields this.
     */
    class ScheduleOrder(
        val order_id: String
    )

    /**
     * Dispatch order matters. "ProviderToCustomer" is tested first, then the upgrade and
     * informational types, and only unmatched types reach JSON parsing. Any throwable from
     * parsing, string lookup or a handler lands in the final catch, so one bad message is logged
     * and dropped instead of stopping the service.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        try {
            // Logs the whole data map as JSON, at error level, for every message before any
            // routing.
            Log.e("Aman : ", Gson().toJson(remoteMessage.data))

            // equals on a nullable String is Kotlin's null-safe extension, so a message without
            // "notify_type" yields false here instead of throwing.
            if (remoteMessage.data?.get("notify_type").equals("ProviderToCustomer")) {
                // Title and body are taken straight from the payload; toString() on a missing key
                // gives the text "null". The random id keeps successive messages from replacing
                // each other in almost every case.
                NotificationUtil.showNormal(
                    this,
                    Random().nextInt() + 1,
                    remoteMessage.data?.get("title").toString(),
                    remoteMessage.data?.get("body").toString(),
                    intent = null,
                    showNotification = true,
                    sound = null,
                )
            } else
                when {
                    // upgrade() logs the user out and then ends the process, so this branch never
                    // returns to normal flow once the process exits.
                    remoteMessage.data?.get("notify_type") == "upgrade_request_has_been_sent" -> {
                        upgrade()
                    }
                    // Only the last comparison ignores case; the other three types must match
                    // exactly.
                    remoteMessage.data?.get("notify_type") == "announcement"
                            || remoteMessage.data?.get("notify_type") == "customer_has_been_fined"
                            || remoteMessage.data?.get("notify_type") == "payment_amount_was_added_to_balance"
                            || remoteMessage.data?.get("notify_type").equals("customer_payment_waiting_customer_confirmation", true) -> {
                        NotificationUtil.showNormal(
                            this,
                            Random().nextInt() + 1,
                            remoteMessage.data?.get("title").toString(),
                            remoteMessage.data?.get("body").toString(),
                            intent = null,
                            showNotification = true,
                            sound = null,
                        )
                    }
                    else -> {
                        // Both parses read the same "additional_data" string. Each sits in its own
                        // try, so malformed JSON leaves only that value null and does not stop the
                        // other parse. A missing key also gives null, because Gson returns null
                        // for null input.
                        var order: OrderResult.Data.Order?
                        try {
                            order =
                                Gson().fromJson(
                                    remoteMessage.data?.get("additional_data"),
                                    OrderResult.Data.Order::class.java
                                )
                        } catch (err: Throwable) {
                            order = null
                        }
                        var schedule: ScheduleOrder?
                        try {
                            schedule =
                                Gson().fromJson(
                                    remoteMessage.data?.get("additional_data"),
                                    ScheduleOrder::class.java
                                )
                        } catch (err: Throwable) {
                            schedule = null
                        }

                        // The elvis return exits quietly when "notify_type" is absent. A type
                        // matching none of the branches below falls through with no notification
                        // and no broadcast.
                        when (remoteMessage.data?.get("notify_type") ?: return) {
                            "custom" -> {
                                // "custom" messages ignore the parsed order and use only the
                                // payload texts.
                                message(remoteMessage)
                            }
                            "no_provider_in_your_place" -> {
                                // This is the only handler that receives the ScheduleOrder; the
                                // others get the parsed order.
                                no_provider_in_your_place(schedule)
                            }
                            "service_provider_complaint_has_arisen" -> {
                                complaint_has_arisen(order)
                            }
                            "order_resumed" -> {
                                order_resumed(order)
                            }
                            "service_is_being_provided" -> {
                                provider_start_order(order, remoteMessage)
                            }
                            "service_provider_accepted" -> {
                                service_provider_accepted(order, remoteMessage)
                            }
                            "logged_in_via_another_device" -> {
                                logged_in_via_another_device(remoteMessage, order)
                            }
                            "order_has_been_cancelled_by_admin" -> {
                                order_has_been_cancelled_by_admin(order)
                            }
                            "upgrade_request_approved" -> {
                                upgrade_request_approved(remoteMessage, order)
                            }
                            "service_delivered" -> {
                                service_delivered(order, remoteMessage)
                            }
                        }
                    }
                }
        } catch (err: Throwable) {
            Log.e("Aman : ", "message dropped", err)
        }
    }

    /**
     * Sends a broadcast only, with no notification. The "Data" extra holds the bare order id
     * string, not order JSON, and is null when "additional_data" was missing or unparseable.
     * Nothing is sent when applicationContext is null.
     */
    private fun no_provider_in_your_place(orderSchedule: ScheduleOrder?) {
        this.applicationContext?.let {
            it.sendBroadcast(
                Intent(
                    it,
                    EventsBroadcastReceiver::class.java
                ).apply { setAction("no_provider_in_your_place"); putExtra("Data", orderSchedule?.order_id) }
            )
        }
    }

    /**
     * Texts stay empty strings when no local user or no language is stored; only an exception
     * during the lookup switches to the built-in Arabic fallbacks. Payload "title" and "body" take
     * precedence over both when present.
     */
    private fun provider_start_order(order: OrderResult.Data.Order?, remoteMessage: RemoteMessage?) {
        var request = ""
        var szOrderStarted = ""
        var orderNumber = ""
        try {
            val user = DatabaseHelper.getHelper(this).localUser
            user?.let {
                user.lang?.let { lang ->
                    request = getStringInLocale(
                        this,
                        lang,
                        R.string.requestOrder
                    )
                    szOrderStarted = getStringInLocale(
                        this,
                        lang,
                        R.string.provider_start_order
                    )
                    orderNumber = getStringInLocale(
                        this,
                        lang,
                        R.string.orderNumber
                    )
                }
            }
        } catch (err: Throwable) {
            request = "طلب خدمة"
            szOrderStarted = "تم البدء بالطلب"
            orderNumber = "رقم الطلب"
        }

        // Example: with order_id 42 the body is the started text, a space and a newline, a space,
        // the order-number label, then " :  42". With a null order the id part reads "null".
        var message = szOrderStarted + " \n" + " " + orderNumber + " :  " + order?.order_id
        // A random id is used, so the start notice does not replace the order's earlier
        // notification.
        NotificationUtil.showNormal(
            this,
            Random().nextInt() + 1,
            remoteMessage?.data?.get("title") ?: request,
            remoteMessage?.data?.get("body") ?: message,
            intent = null,
            showNotification = true,
            sound = null,
        )
        // Gson().toJson(null) produces the string "null", so the receiver always gets a JSON text
        // in "Data", even without an order.
        this.applicationContext?.let {
            it.sendBroadcast(
                Intent(
                    it,
                    EventsBroadcastReceiver::class.java
                ).apply {
                    setAction("provider_start_order"); putExtra(
                    "Data",
                    Gson().toJson(order)
                )
                }
            )
        }
    }

    /**
     * Ignores the payload's title and body and always uses the locale or fallback texts, with no
     * tap action on the notification.
     */
    private fun order_has_been_cancelled_by_admin(order: OrderResult.Data.Order?) {

        var msg = ""
        var szTitle = ""
        try {
            val user = DatabaseHelper.getHelper(this).localUser
            user?.let {
                user.lang?.let { lang ->
                    szTitle = getStringInLocale(
                        this,
                        lang,
                        R.string.order_has_been_cancelled_by_admin
                    )
                    msg = getStringInLocale(
                        this,
                        lang,
                        R.string.order_has_been_cancelled_by_adminMsg
                    )
                }
            }
        } catch (err: Throwable) {
            szTitle = "تم إلغاء الطلب"
            msg = "تم إلغاء الطلب من قِبل مسؤولي معاك"
        }

        NotificationUtil.showNormal(
            this,
            Random().nextInt() + 1,
            szTitle,
            msg,
            intent = null,
            showNotification = true,
            sound = null,
        )
        this.applicationContext?.let {
            it.sendBroadcast(
                Intent(
                    it,
                    EventsBroadcastReceiver::class.java
                ).apply {
                    setAction("order_has_been_cancelled_by_admin"); putExtra(
                    "Data",
                    Gson().toJson(order)
                )
                }
            )
        }
    }

    /**
     * Order matters. The notification is posted first, so it stays visible after the process ends.
     * The token and the stored user are cleared before exitProcess, because nothing after that
     * call runs.
     */
    private fun upgrade() {
        // Tapping opens SplashActivity. The request code is the current time truncated to Int, and
        // FLAG_CANCEL_CURRENT cancels any matching pending intent, so each call builds a fresh
        // one. flags = 0 clears all intent flags.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            Intent(this, SplashActivity::class.java)
                .apply { flags = 0 },
            PendingIntent.FLAG_CANCEL_CURRENT
        )


        var title = ""
        var msg = ""
        try {
            val user = DatabaseHelper.getHelper(this).localUser
            user?.let {
                user.lang?.let { lang ->
                    title = getStringInLocale(this, lang, R.string.joinAsProvider)
                    msg = getStringInLocale(this, lang, R.string.joinAsProviderMsg)
                }
            }
        } catch (err: Throwable) {
            title = "طلب الإنضمام كمزود خدمة"
            msg = "تم الموافقة على طلبك في الإنضمام كمزود خدمة"
        }

        NotificationUtil.showNormal(
            this,
            Random().nextInt() + 1,
            title,
            msg,
            intent = pendingIntent,
            showNotification = true,
            sound = null,
        )

        // Clears the saved token in Hawk; the stored user is removed below.
        Hawk.put("Token", null)
        // The "User" pref holds RegisterResult user JSON, and its user_id selects which database
        // state to delete. With no pref stored, Gson returns null and the delete is skipped.
        var user = Gson().fromJson(getPref(this, "User"), RegisterResult.Data.User::class.java)
        user?.let {
            it.user_id?.let { it1 -> DatabaseHelper.getHelper(this).deleteUserState(it1) }
        }
        // The pref is cleared only after the delete, because user_id is read from it.
        putPref(this, "User", null)
        this.applicationContext?.let {
            // Exits with status 1 only when applicationContext is non-null; otherwise the method
            // simply returns.
            exitProcess(1)
        }
    }

    /**
     * Remove-then-show on the same id collapses all notifications about one order into one. With
     * no order, remove targets a random id and the new notice uses id 1. The tap intent carries
     * the order JSON.
     */
    private fun service_provider_accepted(
        order: OrderResult.Data.Order?,
        remoteMessage: RemoteMessage?
    ) {

        NotificationUtil.remove(
            this,
            order?.order_id?.toInt() ?: (Random().nextInt() + 1)
        )

        // Tapping opens MainActivity with the order JSON in the "Order" extra. The time-based
        // request code and FLAG_CANCEL_CURRENT give each call a fresh pending intent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            Intent(this.applicationContext, MainActivity::class.java)
                .apply {
                    putExtra(
                        "Order",
                        Gson().toJson(order)
                    )
                    flags = 0
                },
            PendingIntent.FLAG_CANCEL_CURRENT
        )


        var request = ""
        var szProviderAccepted = ""
        var orderNumber = ""
        try {
            val user = DatabaseHelper.getHelper(this).localUser
            user?.let {
                user.lang?.let { lang ->
                    request = getStringInLocale(
                        this,
                        lang,
                        R.string.requestOrder
                    )
                    szProviderAccepted = getStringInLocale(
                        this,
                        lang,
                        R.string.providerSelected
                    )
                    orderNumber = getStringInLocale(
                        this,
                        lang,
                        R.string.orderNumber
                    )
                }
            }
        } catch (err: Throwable) {
            request = "طلب خدمة"
            szProviderAccepted = "مزود الخدمة في طريقه إليك"
            orderNumber = "رقم الطلب"
        }

        // Same layout as the start notice. Example: for order_id 7 it reads the accepted text, a
        // space and a newline, a space, the order-number label, then " :  7".
        var message = szProviderAccepted + " " + "\n" + " " + orderNumber + " :  " + order?.order_id
        NotificationUtil.showNormal(
            this,
            order?.order_id?.toInt() ?: 1,
            remoteMessage?.data?.get("title") ?: request,
            remoteMessage?.data?.get("body") ?: message,
            intent = pendingIntent,
            showNotification = true,
            sound = null,
        )
        this.applicationContext?.let {
            it.sendBroadcast(
                Intent(
                    it,
                    EventsBroadcastReceiver::class.java
                ).apply {
                    // EventsBroadcastReceiver must compare against this exact action text for the
                    // accepted event to be handled.
                    setAction("serivce_provider_accepted"); putExtra(
                    "Data",
                    Gson().toJson(order)
                )
                }
            )
        }
    }


    /**
     * Follows the same remove-then-show pattern as service_provider_accepted. The tap intent also
     * sets "ServiceDelivered" to true, next to the order JSON.
     */
    private fun service_delivered(order: OrderResult.Data.Order?, remoteMessage: RemoteMessage?) {
        NotificationUtil.remove(
            this,
            order?.order_id?.toInt() ?: (Random().nextInt() + 1)
        )
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            Intent(this.applicationContext, MainActivity::class.java)
                .apply { putExtra("Order", Gson().toJson(order)); putExtra("ServiceDelivered", true) ; flags = 0 },
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        var request = ""
        var szOrderFinished = ""
        var orderNumber = ""
        try {
            val user = DatabaseHelper.getHelper(this).localUser
            user?.let {
                user.lang?.let { lang ->
                    request = getStringInLocale(this, lang, R.string.requestOrder)
                    szOrderFinished = getStringInLocale(this, lang, R.string.orderFinished)
                    orderNumber = getStringInLocale(this, lang, R.string.orderNumber)
                }
            }
        } catch (err: Throwable) {
            request = "طلب خدمة"
            szOrderFinished = "تم إنهاء الطلب"
            orderNumber = "رقم الطلب"
        }

        // Two spaces sit before the newline here, where the start notice has one.
        var message = szOrderFinished + "  " + "\n" + " " + orderNumber + " :  " + order?.order_id

        NotificationUtil.showNormal(
            this,
            order?.order_id?.toInt() ?: 1,
            remoteMessage?.data?.get("title") ?: request,
            remoteMessage?.data?.get("body") ?: message,
            intent = pendingIntent,
            showNotification = true,
            sound = null,
        )


        // The broadcast action differs from the notify_type text, so the receiver must match this
        // exact string.
        this.applicationContext?.let {
            it.sendBroadcast(
                Intent(
                    it,
                    EventsBroadcastReceiver::class.java
                ).apply { setAction("serivce_delivered"); putExtra("Data", Gson().toJson(order)) }
            )
        }


    }

    /**
     * Acts only when a "User" pref is stored; without one, neither a notification nor a broadcast
     * happens. Inside the try, the name user is shadowed by the database user.
     */
    private fun order_resumed(order: OrderResult.Data.Order?) {
        Log.e("Ma3aak order_resumed : ", Gson().toJson(order))
        val user = getPref(this, "User")
        user?.let {
            val user = Gson().fromJson(
                it, RegisterResult.Data.User::class.java
            )
            // Clears the order's current notification so the resumed notice below takes its id.
            NotificationUtil.remove(
                this,
                order?.order_id?.toInt() ?: (Random().nextInt() + 1)
            )
            val pendingIntent = PendingIntent.getActivity(
                this,
                System.currentTimeMillis().toInt(),
                Intent(this.applicationContext, MainActivity::class.java)
                    .apply { flags = 0 },
                PendingIntent.FLAG_CANCEL_CURRENT
            )

            var request = ""
            var orderResumed = ""
            var orderNumber = ""
            try {
                val user = DatabaseHelper.getHelper(this).localUser
                user?.let {
                    user.lang?.let { lang ->
                        request = getStringInLocale(this, lang, R.string.requestOrder)
                        orderResumed = getStringInLocale(this, lang, R.string.orderResumed)
                        orderNumber = getStringInLocale(this, lang, R.string.orderNumber)
                    }
                }
            } catch (err: Throwable) {
                request = "طلب خدمة"
                orderResumed = "تم إستئناف الطلب"
                orderNumber = "رقم الطلب"
            }

            // Passes showNotification = false, unlike every other handler, and always uses local
            // texts rather than the payload's.
            NotificationUtil.showNormal(
                this,
                order?.order_id?.toInt() ?: 1,
                request,
                orderResumed + "  " + "\n" + " " + orderNumber + " :  " + order?.order_id,
                intent = pendingIntent,
                showNotification = false,
                sound = null,
            )
            // The broadcast action is "create", not the type name, so the receiver handles a
            // resumed order through that action.
            this.applicationContext?.let {
                it.sendBroadcast(
                    Intent(
                        it,
                        EventsBroadcastReceiver::class.java
                    ).apply { setAction("create"); putExtra("Data", Gson().toJson(order)) }
                )
            }
        }
    }

    /**
     * Removes the order's notification and reposts under the same id with no tap action. Payload
     * title and body are ignored.
     */
    private fun complaint_has_arisen(order: OrderResult.Data.Order?) {
        NotificationUtil.remove(
            this,
            order?.order_id?.toInt() ?: (Random().nextInt() + 1)
        )

        var request = ""
        var szComplaintHasArisen = ""
        var orderNumber = ""
        try {
            val user = DatabaseHelper.getHelper(this).localUser
            user?.let {
                user.lang?.let { lang ->
                    request = getStringInLocale(this, lang, R.string.requestOrder)
                    szComplaintHasArisen = getStringInLocale(this, lang, R.string.complaint_has_arisen)
                    orderNumber = getStringInLocale(this, lang, R.string.orderNumber)
                }
            }
        } catch (err: Throwable) {
            request = "طلب خدمة"
            szComplaintHasArisen = "تم تقديم شكوى على هذا الطلب"
            orderNumber = "رقم الطلب"
        }

        NotificationUtil.showNormal(
            this,
            order?.order_id?.toInt() ?: 1,
            request,
            szComplaintHasArisen + "  " + "\n" + " " + orderNumber + " :  " + order?.order_id,
            intent = null,
            showNotification = true,
            sound = null,
        )
        this.applicationContext?.let {
            it.sendBroadcast(
                Intent(
                    it,
                    EventsBroadcastReceiver::class.java
                ).apply { setAction("complaint_has_arisen"); putExtra("Data", Gson().toJson(order)) }
            )
        }
    }


    /**
     * Reuses the sign_in and token_invalid strings. The order is whatever "additional_data" held
     * and is sent as JSON even when null. Stored login state is left untouched here.
     */
    private fun logged_in_via_another_device(
        remoteMessage: RemoteMessage?,
        order: OrderResult.Data.Order?
    ) {
        var szTitle = ""
        var msg = ""
        try {
            val user = DatabaseHelper.getHelper(this).localUser
            user?.let {
                user.lang?.let { lang ->
                    szTitle = getStringInLocale(this, lang, R.string.sign_in)
                    msg = getStringInLocale(this, lang, R.string.token_invalid)
                }
            }
        } catch (err: Throwable) {
            szTitle = "تسجيل الدخول"
            msg = "تم تسجيل الدخول من جهاز ا\u0651خر"
        }

        NotificationUtil.showNormal(
            this,
            Random().nextInt() + 1,
            remoteMessage?.data?.get("title") ?: szTitle,
            remoteMessage?.data?.get("body") ?: msg,
            intent = null,
            showNotification = true,
            sound = null,
        )

        // The receiver gets the "logged_in_via_another_device" action; any session handling
        // follows from that broadcast.
        this.applicationContext?.let {
            it.sendBroadcast(
                Intent(
                    it,
                    EventsBroadcastReceiver::class.java
                ).apply {
                    setAction("logged_in_via_another_device"); putExtra(
                    "Data",
                    Gson().toJson(order)
                )
                }
            )

        }
    }

    /**
     * Shows the approval notice, wipes stored login state, then broadcasts. Unlike upgrade(), it
     * does not end the process.
     */
    private fun upgrade_request_approved(
        remoteMessage: RemoteMessage?,
        order: OrderResult.Data.Order?
    ) {
        var title = ""
        var msg = ""
        try {
            val user = DatabaseHelper.getHelper(this).localUser
            user?.let {
                user.lang?.let { lang ->
                    title = getStringInLocale(this, lang, R.string.joinAsProvider)
                    msg = getStringInLocale(this, lang, R.string.joinAsProviderMsg)
                }
            }
        } catch (err: Throwable) {
            title = "طلب الإنضمام كمزود خدمة"
            msg = "تم الموافقة على طلبك في الإنضمام كمزود خدمة"
        }

        NotificationUtil.showNormal(
            this,
            Random().nextInt() + 1,
            remoteMessage?.data?.get("title") ?: title,
            remoteMessage?.data?.get("body") ?: msg,
            intent = null,
            showNotification = true,
            sound = null,
        )

        // The local user row, both Hawk keys and both prefs are cleared before the broadcast, so
        // the receiver already sees a logged-out state.
        DatabaseHelper.getHelper(this).deleteLocalUser()
        Hawk.put("Token", null)
        Hawk.put("User", null)
        putPref(this, "User", null)
        putPref(this, "Token", null)
        this.applicationContext?.let {
            it.sendBroadcast(
                Intent(
                    it,
                    EventsBroadcastReceiver::class.java
                ).apply {
                    setAction("upgrade_request_approved"); putExtra(
                    "Data",
                    Gson().toJson(order)
                )
                }
            )
        }
    }

    /**
     * Handles "custom". The locale texts for sign_in and token_invalid are used only when the
     * payload lacks "title" or "body".
     */
    private fun message(remoteMessage: RemoteMessage?) {
        var title = ""
        var msg = ""
        try {
            val user = DatabaseHelper.getHelper(this).localUser
            user?.let {
                user.lang?.let { lang ->
                    title = getStringInLocale(this, lang, R.string.sign_in)
                    msg = getStringInLocale(this, lang, R.string.token_invalid)
                }
            }
        } catch (err: Throwable) {
            // Only the title is reset on failure; msg keeps whatever value it had before the
            // exception, which is still the empty string unless the exception came after msg was
            // set.
            title = ""
        }


        NotificationUtil.showNormal(
            this,
            Random().nextInt() + 1,
            remoteMessage?.data?.get("title") ?: title,
            remoteMessage?.data?.get("body") ?: msg,
            intent = null,
            showNotification = true,
            sound = null,
        )
    }
}
