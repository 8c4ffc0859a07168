/*
 * Resend-code response whose nullable data carries a code and a result, beside errors and message.
 */
package com.norsaria.aman_android.account.activation.model

import com.norsaria.aman_android.api.basic.ValidationError

data class ResendCodeResult(
    val `data`: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    data class Data(
        val code: String?,
        val result: String?
    )
}
