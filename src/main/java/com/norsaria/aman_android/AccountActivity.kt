/*
 * Takes a phone number, sends it to the enter_phone_number API, and opens the next screen based on
 * the result string the server returns. That screen can be activation, social login, password
 * login, or MainActivity after the session is stored. The text watcher builds phoneNumber, the
 * login button and the keyboard's done action check it, and enterPhone sends it. Every follow-up
 * screen receives it under the "Phone" extra. The one request subscription lives in disposable
 * until onDestroy.
 */
package com.norsaria.aman_android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.norsaria.aman_android.account.activation.ActivationActivity
import com.norsaria.aman_android.account.auth.LoginPasswordActivity
import com.norsaria.aman_android.account.login.model.LoginModel
import com.norsaria.aman_android.account.login.social.LoginBySocialActivity
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.main.home.MainActivity
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.ToastableType
import com.norsaria.aman_android.utils.animateStart
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.onDone
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_account.*

class AccountActivity : AppCompatActivity() {
    // Attaches what LocaleManager(base).setLocale returns instead of the raw base context, so
    // string lookups such as the toast messages below go through that context.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager(base).setLocale(base))
    }

    // The formatted number sent to the API and forwarded to the next screen. Only the text watcher
    // writes it, as "(countryCodeText)digits".
    private var phoneNumber = ""
    private var countryCodeText = "+966"

    // The pending enter_phone_number subscription. It is disposed in onDestroy so a late response
    // doesn't start activities or show toasts for a destroyed screen.
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        initViews()
    }

    private fun initViews() {

        // The keyboard's done action runs the same checks and request as tapping login.
        phone.onDone {
            login.callOnClick()
        }
        login.setOnClickListener {
            // Checks run in order: nothing typed yet, then fewer than 9 characters in the field's
            // rawText. Only a number passing both reaches enterPhone; for example, a 7-character
            // rawText "5012345" shows invalidPhone.
            if (phoneNumber.isEmpty()) {
                showToast(
                    resources.getString(R.string.phone_is_require),
                    ToastableType.Warning
                )
            } else {
                if (phone.rawText.length < 9) {
                    showToast(
                        resources.getString(R.string.invalidPhone),
                        ToastableType.Warning
                    )
                } else {
                    enterPhone()
                }
            }
        }
        phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Input that trims to empty returns early, so phoneNumber keeps the value built
                // from the last non-blank text.
                if (s.trim().isEmpty()) {
                    return
                }
                // Example: countryCodeText "+966" and typed " 501234567 " give "(+966)501234567".
                phoneNumber = "(${countryCodeText.trim()})${s.toString().trim()}"
            }
        })
    }

    private fun enterPhone() {
        // Repeats the emptiness check with its own message, so no request goes out with an empty
        // number whichever caller reaches here.
        if (phoneNumber.isEmpty()) {
            showToast(
                resources.getString(R.string.phoneIsReq),
                ToastableType.Warning
            )
            return
        }
        // The keyboard is hidden and the loader shown before the request; every outcome in
        // subscribe ends with dissmisLoading.
        hideKeyboard(this)
        showLoading()

        // The call runs on the io scheduler and delivers on the main thread, which the activity
        // starts and toasts below need. A response with message "success" is routed by
        // data.result. Any other response is routed by errors.global, then errors.phone, and falls
        // back to someError.
        disposable = ApiService.create(this@AccountActivity)
            .enter_phone_number(
                LoginModel(
                    phone = phoneNumber
                )
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ result ->

                if (result.message == "success") {
                    if (result.data?.result == "code_sent_successfully") {
                        this@AccountActivity.startActivity(
                            Intent(this@AccountActivity, ActivationActivity::class.java).apply {
                                flags = 0
                                putExtras(Bundle().apply {
                                    putString("Phone", phoneNumber)
                                })
                            }
                        )
                        animateStart(this)
                    } else if (result.data?.result == "user_can_login_now_call_login_service") {
                        // The account exists, so registration_type picks the login screen. GOOGLE,
                        // FACEBOOK and TWITTER open LoginBySocialActivity with that value under
                        // "SocialType". Any other value, null included, opens
                        // LoginPasswordActivity.
                        when (result.data?.registration_type) {
                            "GOOGLE" -> {
                                this@AccountActivity.startActivity(
                                    Intent(this@AccountActivity, LoginBySocialActivity::class.java).apply {
                                        flags = 0
                                        putExtras(Bundle().apply {
                                            putString("Phone", phoneNumber)
                                            putString("SocialType", "GOOGLE")
                                        })
                                    }
                                )
                            }
                            "FACEBOOK" -> {
                                this@AccountActivity.startActivity(
                                    Intent(this@AccountActivity, LoginBySocialActivity::class.java).apply {
                                        flags = 0
                                        putExtras(Bundle().apply {
                                            putString("Phone", phoneNumber)
                                            putString("SocialType", "FACEBOOK")
                                        })
                                    }
                                )
                            }
                            "TWITTER" -> {
                                this@AccountActivity.startActivity(
                                    Intent(this@AccountActivity, LoginBySocialActivity::class.java).apply {
                                        flags = 0
                                        putExtras(Bundle().apply {
                                            putString("Phone", phoneNumber)
                                            putString("SocialType", "TWITTER")
                                        })
                                    }
                                )
                            }
                            else -> {
                                this@AccountActivity.startActivity(
                                    Intent(this@AccountActivity, LoginPasswordActivity::class.java).apply {
                                        flags = 0
                                        putExtras(Bundle().apply {
                                            putString("Phone", phoneNumber)
                                        })
                                    }
                                )
                            }
                        }


                        animateStart(this)
                    } else if (result.data?.result == "logged_in_successfully") {
                        // Signed in directly: the user JSON and the token prefixed with "Bearer "
                        // are saved in Hawk, which App initialises at startup. For example, token
                        // abc is stored as "Bearer abc".
                        Hawk.put("User", Gson().toJson(result.data!!.user))
                        Hawk.put("Token", "Bearer ${result.data?.user?.token}")
                        // Also records the user in the local database, with the current
                        // LocaleManager language. Missing server fields fall back to user_id "1",
                        // an empty token and type "customer".
                        result.data?.user?.let { DatabaseHelper(this).addUserState(it.user_id ?: "1", "1", it.token ?: "", it.type ?: "customer", "", LocaleManager(this).language) }
                        // Clears this activity and those below it in the task before MainActivity
                        // starts, so back from the main screen doesn't return to phone entry.
                        finishAffinity()
                        startActivity(Intent(this@AccountActivity, MainActivity::class.java))
                        animateStart(this)
                    } else if (result.data?.result == "account_not_verified_go_to_submit_code_view") {
                        // An unverified account reported inside a successful response goes to
                        // activation, just like a freshly sent code.
                        this@AccountActivity.startActivity(
                            Intent(this@AccountActivity, ActivationActivity::class.java).apply {
                                flags = 0
                                putExtras(Bundle().apply {
                                    putString("Phone", phoneNumber)
                                })
                            }
                        )

                        animateStart(this)
                    } else {
                        showToast(
                            resources.getString(R.string.someError)
                        )
                    }
                } else if (result.errors?.global == "account_not_verified_go_to_submit_code_view") {

                    // The same unverified-account case can also arrive as a global error and takes
                    // the same activation route.
                    this@AccountActivity.startActivity(
                        Intent(this@AccountActivity, ActivationActivity::class.java).apply {
                            flags = 0
                            putExtras(Bundle().apply {
                                putString("Phone", phoneNumber)
                            })
                        }
                    )
                    animateStart(this)

                } else if (result.errors?.global == "account_is_blocked_by_admin_please_try_again_later") {
                    showToast(
                        resources.getString(R.string.account_is_blocked_by_admin_please_try_again_later)
                    )
                } else if (result.errors?.phone == "phone_is_required") {
                    showToast(
                        resources.getString(R.string.phone_number_is_required)
                    )
                } else {
                    showToast(
                        resources.getString(R.string.someError)
                    )
                }

                // Runs after every branch above, so the loader is hidden whether a screen opened
                // or a toast was shown.
                dissmisLoading(this@AccountActivity)
            }, {
                // Any error emitted by the stream, whatever its cause, hides the loader and
                // reports noInternet.
                dissmisLoading(this@AccountActivity)
                showToast(
                    resources.getString(R.string.noInternet)
                )
            })
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy stops a pending response from reaching the subscriber
        // after the activity is gone.
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        animateStart(this)
    }
}
