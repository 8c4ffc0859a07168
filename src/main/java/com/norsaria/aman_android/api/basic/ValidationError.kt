/*
 * Holds per-field validation messages from the backend, one nullable string per request field,
 * with global for errors not tied to a field. A field stays null when the server reports nothing
 * for it.
 */
package com.norsaria.aman_android.api.basic

class ValidationError(
    val global: String?,
    val phone:String?,
    var name: String?,
    var email: String?,
    var password: String?,
    var password_confirmation: String?,
    var account_type: String?,
    var registration_type: String?,
    var new_password_confirmation: String?,
    var new_phone: String?,
    var order_type: String?,
    var this_attribute_is_required: String?,
    var no_such_record: String?,
    var rating: String?,
    var comment: String?,
    var food_rating: String?,
    var order_id: String?,
    var service_rating: String?,
    var price_rating: String?,
    var enviroment_rating: String?,
    var user_type: String?,
    var car_color: String?,
    var car_model: String?,
    var car_number: String?,
    var service_id:String?,
    var national_number:String?,
    var car_manufacture_year:String?,
    var car_serial_number:String?,
    var car_passengers_count:String?,
    var birth_date:String?
)
