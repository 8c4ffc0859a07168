package com.norsaria.aman_android.account.profile.model

/**
 * Body of update_account and update_social_account. Gson leaves out the fields that stay null.
 */
data class ProfileModel(
    var name: String? = null,
    var email: String? = null,
    var user_name: String? = null,
    var social_provided_email: String? = null,
    var social_provided_id: String? = null,
    var phone_number: String? = null
)
