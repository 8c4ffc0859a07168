/*
 * Collects a four-digit confirmation code for a phone number, sends it to the server with
 * verify_code, and decides where the user goes next based on why the code was requested. The
 * launching intent sets the mode. A JSON "ResendCodeModel" extra starts a flow with a
 * confirmation_type: password reset, phone update or social account update. Without it the screen
 * runs plain registration, and a verified code opens RegisterActivity. Four single-character boxes
 * fill the model's code parts, typing the last one submits, and a 60-second countdown controls
 * when the resend button works. A verified "ForgetPassword" flow goes on to a change-password
 * dialog, which stores the returned user and token and then opens MainActivity.
 */
package com.norsaria.aman_android.account.activation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.activation.model.ActivationModel
import com.norsaria.aman_android.account.activation.model.ResendCodeModel
import com.norsaria.aman_android.account.activation.model.ResetPasswordModel
import com.norsaria.aman_android.account.register.RegisterActivity
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.main.home.MainActivity
import com.norsaria.aman_android.utils.ToastableType
import com.norsaria.aman_android.utils.animateStart
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.revealShow
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.tokenInvalid
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.utils.LocaleManager
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_activation.*
import kotlinx.android.synthetic.main.dialog_change_password.view.*

class ActivationActivity : AppCompatActivity() {
    // Parsed from the "ResendCodeModel" extra. When it is non-null the screen is in a
    // non-registration flow, and confirm() copies its phone and type into model. It stays null
    // when the extra is missing or empty.
    private var resendCodeModel : ResendCodeModel? = null
    // Request body for verify_code. The text watchers fill code_1 to code_4, and confirm() joins
    // them into code and sets phone and confirmation_type.
    private var model = ActivationModel()
    // Holds only the latest subscription. Each call to resendCode, reset_password or verify_code
    // overwrites it, so onDestroy disposes only the one started last.
    private var disposable: Disposable? = null
    var countDownTimer:CountDownTimer? = null
    // Wraps the base context with the saved locale before any resource is read, so this screen's
    // strings follow the app language.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(
                LocaleManager(base).setLocale(base)
        )
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_activation)

        // A non-empty extra hides the back-to-phone button and an empty one shows it. If the extra
        // is missing, the button keeps the visibility set in the layout.
        val jsonString = intent.getStringExtra("ResendCodeModel")
        if (jsonString != null){
            if (jsonString.isNotEmpty()){
                resendCodeModel = Gson().fromJson(jsonString, ResendCodeModel::class.java)

                backTophone.visibility = View.GONE
            }else{
                backTophone.visibility = View.VISIBLE
            }
        }

        // Read in every mode. In a resend flow, confirm() later replaces it with resendCodeModel's
        // phone before verifying.
        model.phone = intent.getStringExtra("Phone")

        initViews()

    }

    private fun initViews() {

        // Shows the resend flow's phone when there is one, otherwise the phone passed as "Phone".
        number.text = resendCodeModel?.phone ?: model.phone

        loginOrRegister.setOnClickListener { confirm() }

        // Sixty seconds with one tick per second. The label shows whole seconds left in two
        // digits, so 45000 ms reads "00:45" and 9000 ms "00:09".
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                timer.text = "00:${(millisUntilFinished / 1000).toString().padStart(2, '0')}"
            }

            // Only the end of the countdown enables resend and turns it black. Until then it stays
            // grey and unclickable, as set below.
            override fun onFinish() {
                send_again.isClickable = true
                send_again.setTextColor(resources.getColor(android.R.color.black))
            }
        }
        countDownTimer?.start()

        // In registration mode the request is built with model.phone in both constructor
        // arguments. On success it shows a toast, restarts the countdown and greys the button
        // again. In a resend flow the stored model is sent unchanged with an empty callback, so
        // the timer and button state stay as they are.
        send_again.setOnClickListener {
            if (resendCodeModel == null){
                resendCode(ResendCodeModel(model.phone,model.phone)){
                    showToast(this, resources.getString(R.string.resendCodeSuccessfully),ToastableType.Success)
                    countDownTimer?.start()
                    send_again.isClickable = false
                    send_again.setTextColor(resources.getColor(R.color.colorMainGrey))
                }
            }else{
                resendCode(resendCodeModel!!){}
            }
        }

        // Sets the starting state to match the countdown that was just started: resend stays
        // disabled until onFinish runs.
        send_again.isClickable = false
        send_again.setTextColor(resources.getColor(R.color.colorMainGrey))

        // Each watcher stores a digit only when the trimmed text is exactly one character, then
        // moves focus to the next box. Clearing a box does not reset the stored part, so the model
        // keeps the last digit typed there.
        code1.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().trim().length==1){
                    model.code_1 = s.toString().trim()
                    code2.requestFocus()
                }
            }
            override fun afterTextChanged(s: Editable) {
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })

        code2.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().trim().length==1){
                    model.code_2 = s.toString().trim()
                    code3.requestFocus()
                }
            }
            override fun afterTextChanged(s: Editable) {
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })
        code3.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().trim().length==1){
                    model.code_3 = s.toString().trim()
                    code4.requestFocus()
                }
            }
            override fun afterTextChanged(s: Editable) {
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })
        code4.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().trim().length==1){
                    model.code_4 = s.toString().trim()
                    // The fourth digit submits at once by simulating a tap on the confirm button,
                    // which runs confirm() with whatever all four parts currently hold.
                    loginOrRegister.performClick()
                }
            }
            override fun afterTextChanged(s: Editable) {
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })

        // Closes this screen to go back to phone entry and plays the shared transition.
        backTophone.setOnClickListener {
            finish()
            animateStart(this)
        }

    }

    // Shows the loading overlay, sends the model with send_code on the io scheduler and handles
    // the reply on the main thread. funResult runs only when message equals "success". The error
    // codes phone_already_exists and new_phone_is_required get their own toasts, and any other
    // error gets a generic one. A stream error shows the no-internet toast. The overlay is
    // dismissed on every path.
    fun resendCode(model: ResendCodeModel,funResult:()->Unit) {
        showLoading(this)
        disposable = ApiService.create(this)
                .send_code(model)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe({
                    // A null message compares as unequal here, so it falls into the error branch.
                    if (it.message.equals("success")){
                        funResult()
                    }else{
                        val errors = it.errors
                        if (errors?.global  == "phone_already_exists"){
                            showToast(this, resources.getString(R.string.phone_number_already_exists))
                        }else if (errors?.global == "new_phone_is_required"){
                            showToast(this, resources.getString(R.string.new_phone_number_is_required))
                        }else{
                            showToast(this, resources.getString(R.string.someError))
                        }
                    }
                    dissmisLoading(this)
                }, {
                    dissmisLoading(this)
                    showToast(this, resources.getString(R.string.noInternet))
                })
    }

    // Reached only after a "ForgetPassword" code is verified. The dialog cannot be cancelled the
    // normal way. Skip, the back key and a successful save all close it through revealShow with
    // false and the dialog, while showing it runs revealShow with true.
    private fun changePassword() {
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_change_password, null)
        builder.setView(dialogView)
        val mAlertDialog = builder.create()
        mAlertDialog.setCancelable(false)
        mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mAlertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Prefills the phone that confirm() already copied from resendCodeModel, which is the
        // number the code was verified for.
        dialogView.number.setText(model.phone)

        dialogView.confirm.setOnClickListener {
            val newPassword = dialogView.newPassword.text.toString()
            val newPasswordConfirmation = dialogView.newPasswordConfirmation.text.toString()

            hideKeyboard(this)
            // Both fields must be non-empty and equal before any request is made. For example,
            // "abc" and "abd" show the mismatch warning locally and make no network call.
            if (newPassword.isNotEmpty() && newPasswordConfirmation.isNotEmpty() ){
                if (newPassword != newPasswordConfirmation){
                    showToast(this, resources.getString(R.string.passwordMismatch),ToastableType.Warning)
                }else{
                    hideKeyboard(this)
                    showLoading(this)
                    val resetPasswordModel = ResetPasswordModel(
                            model.phone,
                            newPassword,
                            newPasswordConfirmation
                    )
                    disposable = ApiService.create(this)
                            .reset_password(resetPasswordModel)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .distinctUntilChanged()
                            .subscribe({
                                if (it.message.equals("success")){
                                    // The user is saved as JSON and the token with a "Bearer "
                                    // prefix, and a local user-state row is added. Null fields
                                    // fall back to "1", "" and "customer", and the current
                                    // language is recorded.
                                    Hawk.put("User",Gson().toJson(it.data?.user))
                                    Hawk.put("Token","Bearer ${it.data?.user?.token}")
                                    it.data?.user?.let { u -> DatabaseHelper(this).addUserState(u.user_id ?: "1", "1", u.token ?: "", u.type ?: "customer", "", LocaleManager(this).language) }
                                    revealShow(this, loginOrRegister, dialogView, false, mAlertDialog)
                                    showToast(this, resources.getString(R.string.passwordChanged),ToastableType.Success)
                                    // Finishing every activity in the task before starting
                                    // MainActivity means Back from home cannot return to
                                    // verification or registration.
                                    finishAffinity()
                                    startActivity(Intent(this, MainActivity::class.java))
                                    animateStart(this)
                                }else{
                                    val errors = it.errors
                                    // The server errors map as follows: a missing account shows a
                                    // toast, token_expired logs out, token_invalid runs
                                    // tokenInvalid, and a server-side confirmation mismatch
                                    // repeats the mismatch warning. Anything else shows the
                                    // generic error.
                                    if (errors?.global  == "account_does_not_exist_call_enter_phone_service_first"){
                                        showToast(this, resources.getString(R.string.account_does_not_exist))
                                    }else if (errors?.global  == "token_expired"){
                                        logout(this)
                                    }else if (errors?.global  == "token_invalid"){
                                        tokenInvalid(this)
                                    }else if (errors?.new_password_confirmation == "new_password_did_not_match"){
                                        showToast(this, resources.getString(R.string.passwordMismatch))
                                    }else{
                                        showToast(this, resources.getString(R.string.someError))
                                    }
                                }
                                dissmisLoading(this)
                            }, {
                                dissmisLoading(this)
                                showToast(this, resources.getString(R.string.noInternet))
                            })
                }
            }else{
                showToast(this, resources.getString(R.string.allFieldsIsRequired),ToastableType.Warning)
            }
        }

        // Skip only closes the dialog. The password is unchanged, and nothing here finishes the
        // activity, so the user stays on this screen.
        dialogView.skip.setOnClickListener {
            revealShow(this, loginOrRegister, dialogView, false, mAlertDialog)
        }

        mAlertDialog.setOnShowListener {
            revealShow(this, loginOrRegister, dialogView, true, null)
        }
        // Consumes the back key so the dialog closes through the same revealShow call as skip.
        // Every other key returns false and is handled normally.
        mAlertDialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(this, loginOrRegister, dialogView, false, mAlertDialog)
                true
            } else {
                false
            }
        }
        mAlertDialog.show()
    }

    // Makes no request unless all four stored parts are non-empty. Parts "1", "2", "3", "4" are
    // joined into the code "1234".
    private fun confirm() {
        hideKeyboard(this)
        if (model.code_1.isNullOrEmpty() ||
                model.code_2.isNullOrEmpty() ||
                model.code_3.isNullOrEmpty() ||
                model.code_4.isNullOrEmpty()) showToast(this, resources.getString(R.string.invalidCode))
        else{
            model.code = "${model.code_1}${model.code_2}${model.code_3}${model.code_4}"

            // In a resend flow the phone comes from resendCodeModel. password_reset,
            // update_social_account and phone_update are passed through as they are, and
            // phone_update also sends new_phone. "ForgetPassword" is sent as password_reset. Any
            // other type leaves model.confirmation_type unchanged.
            if (resendCodeModel!=null) {
                model.phone = resendCodeModel?.phone
                if (resendCodeModel?.confirmation_type == "password_reset"){
                    model.confirmation_type = "password_reset"
                }else if (resendCodeModel?.confirmation_type == "update_social_account"){
                    model.confirmation_type = "update_social_account"
                }else if (resendCodeModel?.confirmation_type == "phone_update"){
                    model.confirmation_type = "phone_update"
                    model.new_phone = resendCodeModel?.new_phone
                }else if (resendCodeModel?.confirmation_type == "ForgetPassword"){
                    model.confirmation_type = "password_reset"
                }
            }

            showLoading(this)
            disposable = ApiService.create(this)
                    .verify_code(model)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe({
                        if (it.message.equals("success")){
                            // In a resend flow, routing after success follows the original type,
                            // not the mapped one. ForgetPassword opens the password dialog and
                            // stays here. phone_update returns RESULT_OK with the new phone in the
                            // "Phone" extra. Every other type returns RESULT_OK with the intent
                            // unchanged.
                            if (resendCodeModel!=null) {
                                if (resendCodeModel?.confirmation_type == "ForgetPassword") {
                                    changePassword()
                                }else if (resendCodeModel?.confirmation_type == "phone_update"){
                                    intent.putExtra("Phone",resendCodeModel?.new_phone)
                                    setResult(Activity.RESULT_OK,intent)
                                    finish()
                                    animateStart(this)
                                }else {
                                    setResult(Activity.RESULT_OK,intent)
                                    finish()
                                    animateStart(this)
                                }
                            }else{
                                // In registration mode, only the result
                                // "account_is_now_verified_go_to_register_view" opens
                                // RegisterActivity with the phone. This activity is not finished,
                                // so Back returns here. Any other result shows the generic error.
                                val data = it.data
                                if (data?.result == "account_is_now_verified_go_to_register_view"){
                                    val bundle = Bundle()
                                    bundle.putString("Phone", model.phone)

                                    val intent = Intent(this, RegisterActivity::class.java)
                                    intent.flags = 0
                                    intent.putExtras(bundle)

                                    startActivity(intent)
                                    animateStart(this)
                                }else{
                                    showToast(this, resources.getString(R.string.someError))
                                }
                            }
                        }else{
                            val errors = it.errors
                            // A login-required reply clears the stored token, the stored user and
                            // the local database user, then finishes every activity in the task.
                            // The remaining error codes each map to their own toast, with a
                            // generic fallback.
                            if (errors?.global == "user_needs_to_login_first"){
                                Hawk.put("Token", null)
                                Hawk.put("User", null)
                                DatabaseHelper(this).deleteLocalUser()
                                finishAffinity()
                                animateStart(this)
                                showToast(this, resources.getString(R.string.user_needs_to_login_first))
                            }else if (errors?.global == "user_not_found"){
                                showToast(this, resources.getString(R.string.user_not_found))
                            }else if (errors?.global == "you_exceeded_the_allowed_number_of_attempts_try_again_later"){
                                showToast(this, resources.getString(R.string.you_exceeded_the_allowed_number_of_attempts_try_again_later))
                            }else if (errors?.global == "code_is_not_correct"){
                                showToast(this, resources.getString(R.string.code_is_not_correct))
                            }else{
                                showToast(this, resources.getString(R.string.someError))
                            }
                        }
                        dissmisLoading(this)
                    }, {
                        dissmisLoading(this)
                        showToast(this, resources.getString(R.string.noInternet))
                    })
        }

    }
    // Disposing and cancelling stop a pending response or tick from touching views after the
    // activity is gone.
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        countDownTimer?.cancel()
    }

    // Runs the default back handling first, then plays the same transition used by the other exits
    // from this screen.
    override fun onBackPressed() {
        super.onBackPressed()
        animateStart(this)
    }

}
