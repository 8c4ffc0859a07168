/*
 * Mutable request holding phone, a code, four code parts and optional new phone; confirmation type
 * defaults to account_verification.
 */
package com.norsaria.aman_android.account.activation.model

data class ActivationModel(
    var phone: String? = null,
    var code: String? = null,
    var code_1: String? = null,
    var code_2: String? = null,
    var code_3: String? = null,
    var code_4: String? = null,
    var confirmation_type: String = "account_verification",
    var new_phone: String? = null
)
