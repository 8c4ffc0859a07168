/*
 * Holds one process-wide RxJava PublishSubject of String per app event, acting as an in-memory
 * event bus. Producers such as the broadcast receiver call a notify method, which pushes the value
 * into the matching subject. Consumers subscribe to the subject returned by the paired event
 * getter. A PublishSubject replays nothing, so a subscriber only sees values emitted after it
 * subscribes, and a value sent before any subscription is lost.
 */
package com.norsaria.aman_android

import io.reactivex.subjects.PublishSubject
import java.util.UUID

object Events {
    /**
     * Each subject is created once, when the object is first accessed, and is never completed or
     * errored, so subscriptions stay open until the subscriber disposes them.
     */
    private val event_provider_order_created = PublishSubject.create<String>()
    private val event_provider_order_updated = PublishSubject.create<String>()
    private val event_customer_order_canceled = PublishSubject.create<String>()
    private val event_provider_change_location = PublishSubject.create<String>()
    private val event_service_provider_accepted = PublishSubject.create<String>()
    private val event_service_delivered = PublishSubject.create<String>()
    private val event_complaint_has_arisen = PublishSubject.create<String>()
    private val event_service_finished = PublishSubject.create<String>()
    private val event_order_has_been_cancelled_by_admin = PublishSubject.create<String>()
    private val event_customer_payment_waiting_customer_confirmation = PublishSubject.create<String>()
    private val event_provider_start_order = PublishSubject.create<String>()
    private val event_no_provider_in_your_place= PublishSubject.create<String>()
    private val logged_in_via_another_device = PublishSubject.create<String>()
    private val upgrade_request_approved = PublishSubject.create<String>()

    /**
     * onNext delivers the value synchronously, on the caller's thread, to every subscriber present
     * at that moment, unless a subscriber moved work elsewhere with observeOn; with no subscribers
     * the value is dropped.
     */
    fun notifyOrderCreated(value: String) {
        event_provider_order_created.onNext(value)
    }
    /**
     * Each notify/event pair shares one subject; for example, notifyOrderCanceled and
     * eventOrderCanceled both use event_customer_order_canceled.
     */
    fun notifyupgrade_request_approved(value: String) {
        upgrade_request_approved.onNext(value)
    }
    fun notifyLoggedInViaAnotherDevice(value: String) {
        logged_in_via_another_device.onNext(value)
    }

    fun notifyOrderUpdated(value: String) {
        event_provider_order_updated.onNext(value)
    }

    fun notifyOrderCanceled(value: String) {
        event_customer_order_canceled.onNext(value)
    }

    fun notifyProviderChangeLocation(value: String) {
        event_provider_change_location.onNext(value)
    }

    fun notifyServiceProviderAccepted(value: String) {
        event_service_provider_accepted.onNext(value)
    }

    fun notifyServiceDelivered(value: String) {
        event_service_delivered.onNext(value)
    }

    fun notifyComplaintHasArisen(value: String) {
        event_complaint_has_arisen.onNext(value)
    }

    fun notifyServiceFinished(value: String) {
        event_service_finished.onNext(value)
    }

    fun notify_no_provider_in_your_place(value: String) {
        event_no_provider_in_your_place.onNext(value)
    }

    fun notify_order_has_been_cancelled_by_admin(value: String) {
        event_order_has_been_cancelled_by_admin.onNext(value)
    }

    // A fresh random value is emitted so every notification is distinct
    fun notify_customer_payment_waiting_customer_confirmation() {
        event_customer_payment_waiting_customer_confirmation.onNext(UUID.randomUUID().toString())
    }

    fun notify_provider_start_order(value: String) {
        event_provider_start_order.onNext(value)
    }

    /**
     * Returns the subject itself rather than an Observable view, so any holder can also call
     * onNext on it and emit without going through notifyOrderCreated.
     */
    fun eventOrderCreated(): PublishSubject<String> {
        return event_provider_order_created
    }

    fun eventOrderUpdated(): PublishSubject<String> {
        return event_provider_order_updated
    }

    fun eventOrderCanceled(): PublishSubject<String> {
        return event_customer_order_canceled
    }

    fun eventProviderChangeLocation(): PublishSubject<String> {
        return event_provider_change_location
    }

    fun eventServiceProviderAccepted(): PublishSubject<String> {
        return event_service_provider_accepted
    }

    fun eventServiceDelivered(): PublishSubject<String> {
        return event_service_delivered
    }

    fun eventComplaintHasArisen(): PublishSubject<String>{
        return event_complaint_has_arisen
    }

    fun eventServiceFinished(): PublishSubject<String> {
        return event_service_finished
    }

    fun event_order_has_been_cancelled_by_admin(): PublishSubject<String> {
        return event_order_has_been_cancelled_by_admin
    }

    /**
     * Values on this subject are random UUID strings, so they carry no order data; only the
     * arrival of a value matters.
     */
    fun event_customer_payment_waiting_customer_confirmation(): PublishSubject<String> {
        return event_customer_payment_waiting_customer_confirmation
    }
    fun event_provider_start_order(): PublishSubject<String> {
        return event_provider_start_order
    }
    fun event_no_provider_in_your_place(): PublishSubject<String> {
        return event_no_provider_in_your_place
    }
    /**
     * If notifyLoggedInViaAnotherDevice runs while nothing is subscribed here, that value never
     * reaches later subscribers.
     */
    fun eventLoggedInViaAnotherDevice(): PublishSubject<String> {
        return logged_in_via_another_device
    }
    /**
     * Paired with notifyupgrade_request_approved; as with every getter here, repeated calls return
     * the same subject instance.
     */
    fun eventupgrade_request_approved(): PublishSubject<String> {
        return upgrade_request_approved
    }
}
