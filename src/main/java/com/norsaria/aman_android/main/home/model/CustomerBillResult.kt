/*
 * Nested data classes describing a customer bill response: an optional Data payload, optional
 * Errors and a message, with every property nullable so each level needs a null check before
 * reading deeper.
 */
package com.norsaria.aman_android.main.home.model

data class CustomerBillResult(
    val `data`: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val bill: Bill?,
        val current_balance: String?,
        val new_balance: String?,
        val result: String?,
        val total_payment_amount: String?
    ) {
        /**
         * Prices, coordinates, times and ratings are strings here too, and coupon is typed Any?,
         * so its runtime type must be checked before use.
         */
        data class Bill(
            val bill_id: String?,
            val cancelled: String?,
            val car_type: CarType?,
            val code: String?,
            val coupon: Any?,
            val created_at: String?,
            val current_address: String?,
            val current_latitude: String?,
            val current_longitude: String?,
            val customer: Customer?,
            val customer_payment_amount: String?,
            val customer_rating: String?,
            val delay_time: String?,
            val delay_time_cost: String?,
            val destination_address: String?,
            val destination_latitude: String?,
            val destination_longitude: String?,
            val discount: String?,
            val kilometers_travelled: String?,
            val order_start_date: String?,
            val order_start_time: String?,
            val order_start_time_ago: String?,
            val order_type: String?,
            val payment_amount: String?,
            val payment_amount_due: String?,
            val payment_method: String?,
            val service_provider: ServiceProvider?,
            val service_provider_rating: String?,
            val service_provider_share: String?,
            val status: String?,
            val user_notes: String?,
            val waiting_time: String?
        ) {
            /**
             * The pricing fields are kept as strings and are not combined into a fare anywhere in
             * these classes.
             */
            data class CarType(
                val app_percentage: String?,
                val automatically_select_service_provider: String?,
                val car_type_id: String?,
                val extra_time_cost: String?,
                val image: String?,
                val initial_price: String?,
                val name: String?,
                val price_per_km: String?
            )

            /**
             * Customer and ServiceProvider have the same four fields but are distinct types, so
             * neither can be passed where the other is expected.
             */
            data class Customer(
                val id: String?,
                val image: String?,
                val name: String?,
                val phone: String?
            )

            data class ServiceProvider(
                val id: String?,
                val image: String?,
                val name: String?,
                val phone: String?
            )
        }
    }

    /**
     * Holds only a single global error string.
     */
    data class Errors(
        val global: String?
    )
}
