/*
 * Reset-password request; device_id defaults to the DEVICE_ID value read from Hawk storage, or
 * empty when unset.
 */
package com.norsaria.aman_android.account.activation.model

import com.orhanobut.hawk.Hawk

class ResetPasswordModel(
    val phone: String?,
    val new_password: String?,
    val new_password_confirmation: String?,
    val device_id: String = Hawk.get("DEVICE_ID","")
)
