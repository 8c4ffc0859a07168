/*
 * Phone and password, plus a device id read from Hawk at construction or empty.
 */
package com.norsaria.aman_android.account.auth.model

import com.orhanobut.hawk.Hawk

data class LoginPasswordModel(
    var phone: String? = null,
    var password: String? = null,
    var device_id: String? = Hawk.get("DEVICE_ID", "")

)
