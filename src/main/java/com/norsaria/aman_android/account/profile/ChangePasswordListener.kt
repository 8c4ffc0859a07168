package com.norsaria.aman_android.account.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.gson.Gson
import com.norsaria.aman_android.account.activation.ActivationActivity
import com.norsaria.aman_android.account.activation.model.ResendCodeModel
import com.norsaria.aman_android.utils.animateStart

/**
 * Sends a password_reset code to the user's phone. Once it is sent, ActivationActivity checks the
 * code and its RESULT_OK for ChangePasswordCode opens the change-password dialog.
 */
class ChangePasswordListener(private var profileActivity: ProfileActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val model = ResendCodeModel(profileActivity.user?.phone, "", "password_reset")
        profileActivity.sendCodeWithConfirmation(model, {
            val bundle = Bundle()
            bundle.putString("ResendCodeModel", Gson().toJson(model))
            val intent = Intent(profileActivity, ActivationActivity::class.java)
            intent.flags = 0
            intent.putExtras(bundle)
            profileActivity.startActivityForResult(intent, ProfileActivity.ChangePasswordCode)
            animateStart(profileActivity)
        })
    }
}
