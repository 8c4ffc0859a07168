/*
 * Login response with nullable data, validation errors and message.
 */
package com.norsaria.aman_android.account.login.model

import com.norsaria.aman_android.account.register.model.RegisterResult
import com.norsaria.aman_android.api.basic.ValidationError

data class LoginResult(
    val `data`: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    /**
     * Adds a numeric code and registration_type beside result and the RegisterResult user.
     */
    data class Data(
        val code: Int?,
        val result: String?,
        val registration_type: String?,
        val user: RegisterResult.Data.User?,
    )
}
