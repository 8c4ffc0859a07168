/*
 * Hosts the password step of login. It reads the phone number from the launching intent, places
 * EnterPasswordFragment for that number in the container and offers a forgot-password action. That
 * action asks the server to send a code of type "password_reset". Only after a successful reply
 * does it open ActivationActivity with a JSON ResendCodeModel whose type is "ForgetPassword". The
 * locale is applied through attachBaseContext, and the held subscription is disposed in onDestroy.
 */
package com.norsaria.aman_android.account.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.activation.ActivationActivity
import com.norsaria.aman_android.account.activation.model.ResendCodeModel
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.animateStart
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.replaceFragment
import com.norsaria.aman_android.utils.setStatusBarColor
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login_password.*

class LoginPasswordActivity : AppCompatActivity() {

    private var disposable: Disposable? = null
    var phone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_password)
        setStatusBarColor(android.R.color.transparent)

        // The launching intent is expected to carry a "Phone" extra, which is assigned here to a
        // non-null String.
        phone = intent.getStringExtra("Phone")
        replaceFragment(container.id, EnterPasswordFragment(this@LoginPasswordActivity, phone))

        forget.setOnClickListener {
            val model = ResendCodeModel(phone, "", "password_reset")
            resendCode(model) {
                val bundle = Bundle()
                // ActivationActivity gets a new model under the key "ResendCodeModel" as JSON,
                // with the type "ForgetPassword" rather than the "password_reset" type sent in the
                // request.
                bundle.putString("ResendCodeModel", Gson().toJson(ResendCodeModel(phone, "", "ForgetPassword")))
                val intent = Intent(this, ActivationActivity::class.java)
                intent.flags = 0
                intent.putExtras(bundle)
                startActivity(intent)
            }
        }
    }

    // The funResult callback runs only when the reply message is "success". Each call replaces the
    // held disposable, so onDestroy disposes only the latest request.
    fun resendCode(model: ResendCodeModel, funResult: () -> Unit) {
        showLoading()
        disposable = ApiService.create(this).send_code(model)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ result ->
                if (result.message.equals("success")) {
                    funResult()
                } else {
                    // A null global compares unequal to both codes, so it ends in the generic
                    // error toast.
                    if (result.errors?.global.equals("phone_already_exists")) {
                        showToast(resources.getString(R.string.phone_number_already_exists))
                    } else if (result.errors?.global.equals("new_phone_is_required")) {
                        showToast(resources.getString(R.string.new_phone_number_is_required))
                    } else {
                        showToast(resources.getString(R.string.someError))
                    }
                }
                // Dismissing here and in the error callback clears the loading indicator on every
                // outcome.
                dissmisLoading()
            }, {
                dissmisLoading()
                showToast(resources.getString(R.string.noInternet))
            })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        animateStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    override fun attachBaseContext(base: Context) {
        // The locale from LocaleManager wraps the base context before onCreate, so layouts and
        // toast strings use that locale.
        super.attachBaseContext(LocaleManager(base).setLocale(base))
    }

}
