/*
 * Holds only a non-null phone number for the login step.
 */
package com.norsaria.aman_android.account.login.model

data class LoginModel(
    var phone: String,
)
