/*
 * Result holding data, validation errors and a message, each of them nullable.
 */
package com.norsaria.aman_android.account.auth.model

import com.norsaria.aman_android.account.register.model.RegisterResult
import com.norsaria.aman_android.api.basic.ValidationError

data class LoginPasswordResult(
    val `data`: Data?,
    val errors: ValidationError?,
    val message: String?,
) {
    /**
     * Pairs a result string with the user type defined in RegisterResult.
     */
    data class Data(
        val result: String?,
        val user: RegisterResult.Data.User?
    )
}
