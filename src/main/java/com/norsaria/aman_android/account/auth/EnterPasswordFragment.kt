/*
 * Runs the password step of login for a phone number that it reads back from the fragment
 * arguments. Each keystroke copies the trimmed password into the login model, and the login button
 * sends that model through the API service, with the network work on an IO thread and the results
 * handled on the main thread. A successful reply for a "customer" user is stored in preferences,
 * the local database and Hawk before the task is cleared and MainActivity opens. Every other reply
 * becomes a toast, and the held subscription is disposed in onDestroyView.
 */
package com.norsaria.aman_android.account.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.auth.model.LoginPasswordModel
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.main.home.MainActivity
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.ToastableType
import com.norsaria.aman_android.utils.animateStart
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.loadFont
import com.norsaria.aman_android.utils.putPref
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The phone number comes in through the constructor and is kept in the arguments, so a fragment the
 * system re-creates keeps it; the host is the activity the fragment is attached to. The phone is
 * copied into the login model once the view exists.
 */
class EnterPasswordFragment() : Fragment() {

    /**
     * The activity argument is not kept, and the "Phone" key used here must match the key the
     * phone getter reads.
     */
    constructor(activity: Activity, phone: String) : this() {
        arguments = Bundle().apply { putString("Phone", phone) }
    }

    /**
     * Holds the phone and password and is sent unchanged as the login request body.
     */
    private var model = LoginPasswordModel()
    private var disposable: Disposable? = null
    /**
     * Falls back to an empty string when there are no arguments or the key is absent, as with the
     * no-argument constructor.
     */
    val phone get() = arguments?.getString("Phone") ?: ""
    /**
     * Calls requireActivity on every access, which throws IllegalStateException whenever the
     * fragment is not attached.
     */
    val hostActivity: Activity get() = requireActivity()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_enter_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs every time the view is created, so the model always carries the phone from the
        // current arguments.
        model.phone = phone
        initViews()
    }

    private fun initViews() {

        // Only onViewCreated calls this, after view is set, so each non-null assertion on view
        // finds a view.
        val passwordInput = view!!.findViewById<TextInputLayout>(R.id.passwordInput)
        passwordInput.loadFont("fonts/light.ttf")

        view!!.findViewById<Button>(R.id.login).setOnClickListener {
            // The stored password is already trimmed, so input of only spaces, such as "   ",
            // becomes "" and shows this warning instead of sending a request.
            if (model.password.isNullOrEmpty()) {
                hostActivity?.showToast(
                    resources.getString(R.string.passwordIsReq),
                    ToastableType.Warning
                )
                return@setOnClickListener
            }
            login()
        }

        view!!.findViewById<TextInputEditText>(R.id.password).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Trimming here means " abc " is sent as "abc".
                model.password = s.toString().trim()

            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }

    private fun login() {
        // The loading indicator shown here is dismissed at the end of both the success callback
        // and the error callback.
        hostActivity?.hideKeyboard()
        hostActivity?.showLoading()
        // The first lambda handles every server reply, whatever its message, and the second
        // handles any thrown error, which always shows the no-internet toast.
        disposable = ApiService.create(hostActivity).login(body = model)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ result ->
                if (result.message.equals("success")) {
                    // A null data, user or type fails this check and falls to the provider toast,
                    // just like a non-customer type does.
                    if (result.data?.user?.type == "customer") {
                        hostActivity.putPref("User", Gson().toJson(result.data?.user))
                        // Gson writes a String as a quoted JSON string, so a token abc is stored
                        // as "abc" with the quotes, while Hawk below stores Bearer abc.
                        hostActivity.putPref("Token", Gson().toJson(result.data?.user?.token))
                        // Null fields fall back to the defaults shown: "1" for the user id,
                        // "customer" for the type and "en" for the language.
                        DatabaseHelper(hostActivity).addUserState(
                            result.data?.user?.user_id ?: "1",
                            "1",
                            result.data?.user?.token ?: "",
                            result.data?.user?.type ?: "customer",
                            "",
                            LocaleManager(hostActivity).language ?: "en"
                        )
                        Hawk.put("Token", "Bearer " + result.data?.user?.token)
                        // Finishing the task's activities before MainActivity starts keeps Back
                        // from returning to the login screens.
                        hostActivity?.finishAffinity()
                        hostActivity?.startActivity(Intent(hostActivity, MainActivity::class.java))
                        hostActivity?.animateStart()
                    } else {
                        hostActivity?.showToast(
                            resources.getString(R.string.your_account_is_provider_not_customer_you_have_to_use_Provider_App),
                            ToastableType.Info
                        )
                    }
                } else {
                    // Kotlin's nullable equals is false when global is null, so a reply with no
                    // error code reaches the generic error toast.
                    if (result.errors?.global.equals("account_does_not_exist")) {
                        hostActivity?.showToast(resources.getString(R.string.account_does_not_exist))
                    } else if (result.errors?.global.equals("password_is_not_correct")) {
                        hostActivity?.showToast(resources.getString(R.string.password_is_not_correct))
                    } else if (result.errors?.global.equals("account_pending_verification")) {
                        hostActivity?.showToast(resources.getString(R.string.account_pending_verification))
                    } else if (result.errors?.global.equals("account_pending_approval")) {
                        hostActivity?.showToast(resources.getString(R.string.account_pending_approval))
                    } else {
                        hostActivity?.showToast(resources.getString(R.string.someError))
                    }
                }
                hostActivity?.dissmisLoading()
            }, {
                hostActivity?.dissmisLoading()
                hostActivity?.showToast(resources.getString(R.string.noInternet))
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing stops a pending reply from running its toasts or navigation after the view is
        // gone.
        disposable?.dispose()
    }

}
