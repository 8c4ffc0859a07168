/*
 * Carries a page of orders, reusing the order model's Order type, with a text flag for more orders
 * plus an error and message.
 */
package com.norsaria.aman_android.main.previousOrder.model

import com.norsaria.aman_android.main.order.model.OrderResult

data class OrdersResult(
	val data: Data?,
	val errors: Errors?,
	val message: String?
) {
	data class Errors(
		val global: String?
	)


	data class Data(
		val more_orders_available: String?,
		val orders: List<OrderResult.Data.Order>?,
		val result: String?
	)
}
