/*
 * Reset-password response with nullable data, validation errors and message.
 */
package com.norsaria.aman_android.account.activation.model

import com.norsaria.aman_android.account.register.model.RegisterResult
import com.norsaria.aman_android.api.basic.ValidationError

data class ResetPasswordResult(
    val `data`: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    /**
     * The user reuses the RegisterResult.Data.User type from the registration response.
     */
    data class Data(
        val result: String?,
        val user: RegisterResult.Data.User?
    )
}
