/*
 * Bridges Android broadcasts into the Events bus. Each intent with a recognised action triggers
 * one notify call, which synchronously pushes the extra's text to that event's current
 * subscribers.
 */
package com.norsaria.aman_android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Maps broadcast actions to Events, forwarding the "Data" string extra as the value ("" when it
 * is absent). Actions not listed here are ignored.
 */
class EventsBroadcastReceiver : BroadcastReceiver() {
    /**
     * Subscriber code that does not switch schedulers runs inside this method, because the notify
     * calls deliver synchronously.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if(intent == null) return
        val data = intent.getStringExtra("Data") ?: ""
        // Matching is exact and case-sensitive, and a null action matches nothing. For example,
        // action "create" with Data "42" emits "42" to eventOrderCreated subscribers, while the
        // payment-confirmation action discards Data.
        when(intent.action) {
            "create" -> Events.notifyOrderCreated(data)
            "update" -> Events.notifyOrderUpdated(data)
            "cancel" -> Events.notifyOrderCanceled(data)
            "changeLocation" -> Events.notifyProviderChangeLocation(data)
            "serivce_provider_accepted" -> Events.notifyServiceProviderAccepted(data)
            "serivce_delivered" -> Events.notifyServiceDelivered(data)
            "complaint_has_arisen" -> Events.notifyComplaintHasArisen(data)
            "serivce_finished" -> Events.notifyServiceFinished(data)
            "order_has_been_cancelled_by_admin" -> Events.notify_order_has_been_cancelled_by_admin(data)
            "customer_payment_waiting_customer_confirmation" -> Events.notify_customer_payment_waiting_customer_confirmation()
            "provider_start_order" ->Events.notify_provider_start_order(data)
            "no_provider_in_your_place" -> Events.notify_no_provider_in_your_place(data)
            "logged_in_via_another_device"->Events.notifyLoggedInViaAnotherDevice(data)
            "upgrade_request_approved" -> Events.notifyupgrade_request_approved(data)
        }
    }
}
