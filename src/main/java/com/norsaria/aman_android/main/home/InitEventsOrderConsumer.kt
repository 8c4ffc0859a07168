/*
 * Handles an order message by parsing it as JSON into an order. When the order has an id, it
 * requests the bill with a callback that later calls hasOrder. When the id is missing or empty, it
 * calls hasOrder directly. It then always calls initEvents.
 */
package com.norsaria.aman_android.main.home

import com.google.gson.Gson
import com.norsaria.aman_android.main.order.model.OrderResult
import io.reactivex.functions.Consumer

internal class InitEventsOrderConsumer(val fragment: MainFragment): Consumer<String> {
    override fun accept(message: String?) {
        val data = Gson().fromJson(message, OrderResult.Data.Order::class.java)
        data?.order_id?.let { fragment.getBill(it, InitEventsOrderCallback(this)) }
        val order = Gson().fromJson(message, OrderResult.Data.Order::class.java)
        if(order?.order_id.isNullOrEmpty()) {
            this.fragment.hasOrder()
        }
        fragment.initEvents()
    }
}
