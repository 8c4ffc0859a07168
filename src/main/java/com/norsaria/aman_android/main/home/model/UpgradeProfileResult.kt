/*
 * Models a result as nested immutable data classes: a top-level wrapper holding data, errors and
 * message, a Data level holding a result string and a user, and a User holding a nested CarType.
 * Every property is nullable and has no default value, so each one must be passed when
 * constructing, and readers must null-check at every level before reaching a field.
 */
package com.norsaria.aman_android.main.home.model

import com.norsaria.aman_android.api.basic.ValidationError

/**
 * Data, errors and message are independent nullable fields, so any combination can be constructed,
 * including all three null.
 */
data class UpgradeProfileResult(
    val data: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    data class Data(
        val result: String?,
        val user: User?
    ) {
        /**
         * Numeric-looking values such as rating, car_manufacture_year and earnings_today are kept
         * as strings, so arithmetic needs explicit parsing that can fail on null or non-numeric
         * text.
         */
        data class User(
            val address: String?,
            val alt_phone: String?,
            val birth_date: String?,
            val car_color: String?,
            val car_image: String?,
            val car_manufacture_year: String?,
            val car_model: String?,
            val car_number: String?,
            val car_passengers_count: String?,
            val car_plate_letter_left: String?,
            val car_plate_letter_middle: String?,
            val car_plate_letter_right: String?,
            val car_plate_number: String?,
            val car_plate_type: String?,
            val car_registration: String?,
            val car_serial_number: String?,
            val car_type: CarType?,
            val city: String?,
            val city_id: String?,
            val country: String?,
            val country_id: String?,
            val driver_license: String?,
            val earnings_today: String?,
            val email: String?,
            val identification: String?,
            val image: String?,
            val insurance_documents: String?,
            val name: String?,
            val national_number: String?,
            val note: String?,
            val online: String?,
            val phone: String?,
            val rating: String?,
            val registered_by: String?,
            val token: String?,
            val total_finished_orders_count: String?,
            val total_kilometers_travelled_serving: String?,
            val total_time_spent_serving: String?,
            val type: String?,
            val user_id: String?
        ) {
            // Prices and percentages here are strings as well, so any fare calculation must
            // convert them first and handle null.
            data class CarType(
                val app_percentage: String?,
                val automatically_select_service_provider: String?,
                val car_type_id: String?,
                val extra_time_cost: String?,
                val image: String?,
                val initial_price: String?,
                val name: String?,
                val price_per_km: String?,

                )
        }
    }
}
