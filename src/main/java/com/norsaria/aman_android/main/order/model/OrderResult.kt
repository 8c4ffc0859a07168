/*
 * Holds the result of an order request as a tree of nested data classes. OrderResult is the root,
 * and Data.Order carries the trip, car type, customer and service provider. Beside it sit sections
 * for errors, a curl report and notification delivery counts. Every property is nullable, so
 * readers must null-check each level before reaching nested values. The classes only carry values;
 * equality, copy and toString come from the generated data-class members.
 */
package com.norsaria.aman_android.main.order.model

data class OrderResult(
    val curl: Curl?,
    val data: Data?,
    val errors: Errors?,
    val message: String?,
    val notification: Notification?
) {

    /**
     * Keeps err and response as plain nullable strings next to the order data.
     */
    data class Curl(
        val err: String?,
        val response: String?
    )

    /**
     * result sits beside order, and either one may be null on its own.
     */
    data class Data(
        val order: Order?,
        val result: String?
    ) {
        /**
         * Prices, coordinates, distances, times and ratings are all kept as String, so callers
         * must parse them before doing arithmetic. customer_rating is the only var in these
         * classes: setting it changes an existing instance in place, and that changes its equals
         * and hashCode.
         */
        data class Order(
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
            var customer_rating: String?,
            val delay_time: String?,
            val delay_time_cost: String?,
            val destination_address: String?,
            val destination_latitude: String?,
            val destination_longitude: String?,
            val kilometers_travelled: String?,
            val order_id: String?,
            val order_start_date: String?,
            val order_start_time: String?,
            val order_start_time_ago: String?,
            val order_type: String?,
            val payment_amount: String?,
            val start_serving_date: String?,
            val start_serving_time: String?,
            val payment_method: String?,
            val service_provider: ServiceProvider?,
            val service_provider_rating: String?,
            val status: String?,
            val user_notes: String?,
            val waiting_time: String?
        ) {
            data class CarType(
                val app_percentage: String?,
                val automatically_select_service_provider: String?,
                val car_type_id: String?,
                val extra_time_cost: String?,
                val id: String?,
                val image: String?,
                val initial_price: String?,
                val name: String?,
                val price_per_km: String?,
                val car_plate_number: String?
            )

            data class Customer(
                val id: String?,
                val image: String?,
                val name: String?,
                val phone: String?
            )

            /**
             * Plate data appears both here and on CarType, and the plate letters are split into
             * separate right, middle and left fields.
             */
            data class ServiceProvider(
                val id: String?,
                val image: String?,
                val name: String?,
                val phone: String?,
                val note: String?,
                val national_number: String?,
                val birth_date: String?,
                val driver_license: String?,
                val insurance_documents: String?,
                val identification: String?,
                val car_registration: String?,
                val car_image: String?,
                val car_model: String?,
                val car_number: String?,
                val car_color: String?,
                val car_manufacture_year: String?,
                val car_serial_number: String?,
                val car_passengers_count: String?,
                val car_plate_number: String?,
                val car_plate_letter_right: String?,
                val car_plate_letter_middle: String?,
                val car_plate_letter_left: String?
            )
        }
    }

    /**
     * Holds a single global error text; message and errors sit at the root beside data, so one
     * result can carry any mix of them.
     */
    data class Errors(
        val global: String?
    )

    data class Notification(
        val desktop_send_notification: DesktopSendNotification?
    ) {
        /**
         * Unlike the string-typed order fields, these counters are Int and multicast_id is Long.
         */
        data class DesktopSendNotification(
            val canonical_ids: Int?,
            val failure: Int?,
            val multicast_id: Long?,
            val results: List<Result>?,
            val success: Int?
        ) {

            /**
             * Each entry in results carries only a message_id.
             */
            data class Result(
                val message_id: String?
            )
        }
    }
}
