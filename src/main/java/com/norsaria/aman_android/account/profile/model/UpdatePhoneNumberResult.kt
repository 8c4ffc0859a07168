/*
 * Reply holding only a message and validation errors, both nullable.
 */
package com.norsaria.aman_android.account.profile.model

import com.norsaria.aman_android.api.basic.ValidationError

data class UpdatePhoneNumberResult(
    val errors: ValidationError?,
    val message: String?
)
