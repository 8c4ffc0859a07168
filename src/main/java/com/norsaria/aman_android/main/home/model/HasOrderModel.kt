/*
 * Models a response whose data may pair an order with a result string, alongside a global error
 * and message.
 */
package com.norsaria.aman_android.main.home.model

import com.norsaria.aman_android.main.order.model.OrderResult

data class HasOrderModel(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val order: OrderResult.Data.Order?,
        val result: String?
    )

    data class Errors(
        val global: String?
    )
}
