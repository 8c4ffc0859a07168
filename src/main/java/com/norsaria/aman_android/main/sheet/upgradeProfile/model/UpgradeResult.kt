/*
 * Holds the outcome of a profile upgrade as nested immutable data: a top-level message and
 * validation errors wrap a Data part carrying a result string and the User record.
 */
package com.norsaria.aman_android.main.sheet.upgradeProfile.model

import com.norsaria.aman_android.api.basic.ValidationError

data class UpgradeResult(
    val data: Data,
    val errors: ValidationError,
    val message: String
) {
    data class Data(
        val result: String,
        val user: User
    ) {
        /**
         * Every user field, including ids and rating, is kept as a non-null String.
         */
        data class User(
            val address: String,
            val city: String,
            val city_id: String,
            val country: String,
            val country_id: String,
            val email: String,
            val id: String,
            val image: String,

            val name: String,
            val online: String,
            val phone: String,
            val rating: String,
            val registered_by: String,
            val token: String,
            val type: String
        )
    }
}
