/*
 * Mutable data class holding the fields a registration request collects.
 */
package com.norsaria.aman_android.account.register.model

/**
 * Fields left unset stay null; account_type defaults to "customer" and registration_type to
 * "NORMAL".
 */
data class RegisterModel(
    var phone: String? = null,
        var name: String? = null,
        var email: String? = null,
        var password: String? = null,
        var password_confirmation: String? = null,
        var account_type: String = "customer",
        var registration_type: String = "NORMAL",
        var image_url: String? = null
)
