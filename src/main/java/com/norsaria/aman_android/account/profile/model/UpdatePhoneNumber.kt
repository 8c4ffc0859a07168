package com.norsaria.aman_android.account.profile.model

/**
 * Body of update_phone_number: the new phone, already verified through send_code.
 */
data class UpdatePhoneNumber(
    var phone: String?
)
