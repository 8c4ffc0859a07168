/*
 * Handles the confirm button of the change-password dialog. It reads both password fields, checks
 * them locally, then sends a reset request through ApiService for the current user's phone and
 * stores the subscription in profileActivity.disposable. The result arrives on the main thread and
 * is matched against the message and error codes. On success the user and token go to Hawk,
 * revealShow runs with the dialog, and a success toast is shown. Other codes map to a toast,
 * logout or tokenInvalid, and a stream error shows the no-internet toast.
 */
package com.norsaria.aman_android.account.profile

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import com.google.gson.Gson
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.activation.model.ResetPasswordModel
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.revealShow
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.tokenInvalid
import com.norsaria.aman_android.utils.ToastableType
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * dialogView holds both password fields and is also handed to revealShow on success, together with
 * alertDialog.
 */
class ConfirmPasswordListener(private var profileActivity: ProfileActivity, private val dialogView: View, val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        val newPassword = dialogView.findViewById<EditText>(R.id.newPassword).text.toString()
        val newPasswordConfirmation = dialogView.findViewById<EditText>(R.id.newPasswordConfirmation).text.toString()
        hideKeyboard(profileActivity)
        // The empty check runs before the equality check, so "" and "abc" shows the
        // required-fields warning rather than the mismatch one.
        if (newPassword.isEmpty() || newPasswordConfirmation.isEmpty())
            showToast(profileActivity, profileActivity.resources.getString(R.string.allFieldsIsRequired), ToastableType.Warning)
        else if (newPassword == newPasswordConfirmation)
        {
            hideKeyboard(profileActivity)
            showLoading(profileActivity)
            // The request carries user?.phone as is, so a null user sends a null phone. Keeping
            // the Disposable on the activity lets it be disposed from there.
            profileActivity.disposable = ApiService.create(profileActivity).reset_password(ResetPasswordModel(profileActivity.user?.phone, newPassword, newPasswordConfirmation))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
                    .subscribe(
                            {
                                val resetPasswordResult = it

                                // Only the exact message "success" counts. Any other result falls
                                // through the checks in order: account-not-exist, confirmation
                                // mismatch, token_expired, token_invalid, then the generic error.
                                // A result with both token_expired and a confirmation error shows
                                // the mismatch toast.
                                if (resetPasswordResult.message == "success") {

                                    Hawk.put("User", Gson().toJson(resetPasswordResult.data?.user))
                                    // The token is stored with the "Bearer " prefix, the same form
                                    // ProfileUpdateResultConsumer writes.
                                    Hawk.put("Token", "Bearer ${resetPasswordResult.data?.user?.token}")
                                    // The card is looked up in the activity layout, not in
                                    // dialogView.
                                    val changePasswordCard: CardView = profileActivity.findViewById(R.id.changePassword)
                                    revealShow(profileActivity, changePasswordCard, dialogView, false, alertDialog);
                                    showToast(profileActivity, profileActivity.resources.getString(R.string.passwordChanged), ToastableType.Success)
                                } else if (resetPasswordResult.errors?.global == "account_does_not_exist_call_enter_phone_number_service_first") {
                                    showToast(profileActivity, profileActivity.resources.getString(R.string.account_does_not_exist))

                                } else if (resetPasswordResult.errors?.new_password_confirmation == "new_password_did_not_match") {
                                    showToast(profileActivity, profileActivity.resources.getString(R.string.passwordMismatch))
                                } else if (resetPasswordResult.errors?.global == "token_expired")
                                    logout(profileActivity)
                                else if (resetPasswordResult.errors?.global == "token_invalid")
                                    tokenInvalid(profileActivity)
                                else
                                    showToast(profileActivity, profileActivity.resources.getString(R.string.someError))
                                // Runs after every branch of the result, including logout and
                                // tokenInvalid, so the loading indicator is dismissed whatever the
                                // outcome.
                                dissmisLoading(profileActivity)
                            }, {
                        // The error callback covers any failure of the request stream. Every such
                        // failure shows the no-internet message.
                        dissmisLoading(profileActivity)
                        showToast(profileActivity, profileActivity.resources.getString(R.string.noInternet))
                    }
                    )

        }
        else
            showToast(profileActivity, profileActivity.resources.getString(R.string.passwordMismatch), ToastableType.Warning)

    }
}
