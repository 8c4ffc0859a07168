/*
 * Registration response model: nullable data, validation errors and message, where data wraps a
 * result string and user record.
 */
package com.norsaria.aman_android.account.register.model

import com.norsaria.aman_android.api.basic.ValidationError

/**
 * Every property is nullable, so error-only or data-only responses both fit.
 */
data class RegisterResult (val data: Data?,
                           val errors: ValidationError?,
                           val message: String?) {


    data class Data(val result: String?,
                    val user: User?) {




        /**
         * All user fields default to null, so any subset can be set.
         */
        data class User(


            var city: String? = null,
            var country: String?  = null,
            var email: String?  = null,
            var user_id: String?  = null,
            var image: String?  = null,
            var name: String?  = null,
            var online: String?  = null,
            var phone: String?  = null,
            var token: String?  = null,
            var type: String?  = null)



    }

}
