/*
 * Handles profile-update results. On success the user JSON and the Bearer token go to Hawk, the
 * user JSON goes to prefs, a user-state row goes to DatabaseHelper, and a success toast is shown.
 * Error codes are then checked in order: global codes first, then email codes. token_not_provided
 * wipes the stored session and restarts at SplashActivity. Every branch ends by disposing the
 * activity's subscription and dismissing loading, the same cleanup ProfileUpdateErrorConsumer does
 * on stream errors.
 */
package com.norsaria.aman_android.account.profile

import android.content.Intent
import com.google.gson.Gson
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.auth.model.LoginPasswordResult
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.splash.SplashActivity
import com.norsaria.aman_android.utils.animateStart
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.putPref
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.tokenInvalid
import com.norsaria.aman_android.utils.ToastableType
import com.orhanobut.hawk.Hawk
import io.reactivex.functions.Consumer

class ProfileUpdateResultConsumer(private val profileActivity: ProfileActivity) : Consumer<LoginPasswordResult> {
    override fun accept(loginPasswordResult: LoginPasswordResult) {
        if (loginPasswordResult.message == "success") {

            Hawk.put("User", Gson().toJson(loginPasswordResult.data?.user))
            // Hawk stores the token with the "Bearer " prefix.
            Hawk.put("Token", "Bearer ${loginPasswordResult.data?.user?.token}")

            // The same user JSON is also written to prefs, so both stores hold it after an update.
            putPref(profileActivity, "User", Gson().toJson(loginPasswordResult.data?.user))
            //              insert customer info to db
            val dbHandler = DatabaseHelper(profileActivity);
            // Null fields fall back to defaults: user_id "1", token "", type "customer", and
            // language "en" when LocaleManager gives null.
            dbHandler.addUserState(loginPasswordResult.data?.user?.user_id
                    ?: "1", "1", loginPasswordResult.data?.user?.token ?: "",
                    loginPasswordResult.data?.user?.type ?: "customer", "", LocaleManager(profileActivity).language
                    ?: "en"
            )

            showToast(profileActivity, profileActivity.resources.getString(R.string.profileEditSuccessflly), ToastableType.Success)
            hideKeyboard(profileActivity)

        } else if (loginPasswordResult.errors?.global == "token_not_provided") {
            // The Hawk token and user and the local database user are cleared before
            // finishAffinity closes the task's activities and SplashActivity starts.
            Hawk.put("Token", null)
            Hawk.put("User", null)
            DatabaseHelper(profileActivity).deleteLocalUser()
            showToast(profileActivity, profileActivity.resources.getString(R.string.token_not_provided))
            profileActivity.finishAffinity()
            profileActivity.startActivity(Intent(profileActivity, SplashActivity::class.java))
            animateStart(profileActivity)
        } else if (loginPasswordResult.errors?.global == "token_expired")
            logout(profileActivity)
        else if (loginPasswordResult.errors?.global == "token_invalid")
            tokenInvalid(profileActivity)
        else if (loginPasswordResult.errors?.email == "email_is_not_valid") {
            showToast(profileActivity, profileActivity.resources.getString(R.string.email_is_not_valid))
        } else if (loginPasswordResult.errors?.email == "email_exists") {
            showToast(profileActivity, profileActivity.resources.getString(R.string.email_already_exists))
        } else if (loginPasswordResult.errors?.email == "image_size_too_big") {
            showToast(profileActivity, profileActivity.resources.getString(R.string.image_size_too_big))
        } else
            showToast(profileActivity, profileActivity.resources.getString(R.string.someError))

        // Runs after every branch, so the subscription is released and loading dismissed even
        // after logout or the Splash restart.
        profileActivity.disposable?.dispose()
        dissmisLoading(profileActivity)
    }
}
