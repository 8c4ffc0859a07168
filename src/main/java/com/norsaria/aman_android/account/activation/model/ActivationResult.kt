/*
 * Activation response, with optional result data, validation errors and a message, all nullable.
 */
package com.norsaria.aman_android.account.activation.model

import com.norsaria.aman_android.api.basic.ValidationError

data class ActivationResult(
    val `data`: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    data class Data(
        val result: String?
    )
}
