/*
 * Handles the confirm button of the change-phone dialog. It checks the raw digit count of the
 * masked phone field and builds the new number from a fixed country code in parentheses plus the
 * field text. It then asks the activity to sendCodeWithConfirmation with the old phone, the new
 * number and "phone_update". The callback opens ActivationActivity for a result, carrying the same
 * model as JSON under "ResendCodeModel".
 */
package com.norsaria.aman_android.account.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import br.com.sapereaude.maskedEditText.MaskedEditText
import com.google.gson.Gson
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.activation.ActivationActivity
import com.norsaria.aman_android.account.activation.model.ResendCodeModel
import com.norsaria.aman_android.utils.animateStart
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.ToastableType

class ConfirmPhoneListener(private var profileActivity: ProfileActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val phoneMask = profileActivity.dialogView?.findViewById<MaskedEditText>(R.id.editTextPhone)

        // rawText is the entered text without the mask. A missing dialogView or field throws
        // NullPointerException here instead of showing a toast.
        val digitCount = phoneMask?.rawText?.length ?: throw NullPointerException()
        // Fewer than 9 raw digits is rejected, so 8 digits gives the invalid-phone warning and
        // nothing is sent.
        if (digitCount < 9)
            showToast(profileActivity, profileActivity.resources.getString(R.string.invalidPhone), ToastableType.Warning)
        else {
            hideKeyboard(profileActivity)
            if (phoneMask.text.isNullOrEmpty())
                showToast(profileActivity, profileActivity.resources.getString(R.string.phoneIsReq), ToastableType.Warning)
            else {
                val countryCode = "+966"
                if (countryCode.isEmpty())
                    showToast(profileActivity, profileActivity.resources.getString(R.string.countryCodeIsReq), ToastableType.Warning)
                else {

                    // Uses text rather than rawText, so the number keeps whatever formatting the
                    // field displays, prefixed by "(+966)".
                    val mobile = "(${countryCode.trim()})${phoneMask.text?.trim() ?: throw NullPointerException()}"
                    // The lambda builds a second ResendCodeModel equal to the one sent, so the
                    // activation screen gets the same old phone, new number and purpose.
                    profileActivity.sendCodeWithConfirmation(ResendCodeModel(profileActivity.user?.phone, mobile, "phone_update"), {
                        val bundle = Bundle()
                        bundle.putString("ResendCodeModel", Gson().toJson(ResendCodeModel(profileActivity.user?.phone, mobile, "phone_update")))
                        val intent = Intent(profileActivity, ActivationActivity::class.java)
                        // Setting flags to 0 clears any intent flags.
                        intent.flags = 0
                        intent.putExtras(bundle)
                        // ChangePhoneNumberCode identifies this result in the activity's
                        // onActivityResult.
                        profileActivity.startActivityForResult(intent, ProfileActivity.ChangePhoneNumberCode)
                        // Runs right after the activity is started so the transition animation
                        // applies to it.
                        animateStart(profileActivity)
                    })

                }
            }
        }
    }
}
