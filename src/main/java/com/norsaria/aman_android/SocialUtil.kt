/*
 * Signs users in through social providers by sending register, social-account update and login
 * requests to the backend and, on success, persisting the returned user and token and restarting
 * into the main screen. Each request method builds a request model whose email and password fields
 * carry the provider type as a prefix, shows a loading indicator, runs the call on an IO thread
 * and handles the response on the main thread. All three success paths repeat the same persistence
 * steps: preferences, a DatabaseHelper user-state row and Hawk entries, then clearing the task and
 * starting MainActivity. showDialogRequiredEmail collects an email through a dialog and hands it
 * to a callback, and the latest request's subscription is kept in one shared field.
 */
package com.norsaria.aman_android

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson
import com.norsaria.aman_android.account.auth.model.LoginPasswordModel
import com.norsaria.aman_android.account.auth.model.LoginPasswordResult
import com.norsaria.aman_android.account.profile.model.ProfileModel
import com.norsaria.aman_android.account.register.model.RegisterModel
import com.norsaria.aman_android.account.register.model.RegisterResult
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.main.home.MainActivity
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.ToastableType
import com.norsaria.aman_android.utils.animateStart
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.putPref
import com.norsaria.aman_android.utils.revealShow
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object SocialUtil {

    /**
     * Holds only the most recent request's subscription, since each request method overwrites it;
     * only login disposes it, and it does so from inside its own callbacks.
     */
    private var disposable: Disposable? = null
    /**
     * Provider type strings passed as the type argument; the type becomes a prefix on emails and
     * passwords, so GOOGLE with id 123 yields the password "GOOGLE_123".
     */
    const val FACEBOOK = "FACEBOOK"
    const val GOOGLE = "GOOGLE"
    const val TWITTER = "TWITTER"

    /**
     * Creates a backend account from social profile data; only type and activity are required, and
     * every other field defaults to an empty string.
     */
    fun register(
        socialEmail: String = "",
        socialName: String = "",
        id: String = "",
        image: String = "",
        phone: String = "",
        type: String,
        activity: Activity
    ) {
        val registerModel = RegisterModel(
            phone = phone,
            name = socialName,
            email = "${type}_$socialEmail",
            password_confirmation = "${type}_$id",
            password = "${type}_$id",
            registration_type = type,
            image_url = image
        )
        // The keyboard is hidden before the loading overlay appears so it does not stay over the
        // screen during the request.
        hideKeyboard(activity)
        activity.showLoading()
        // The request runs on an IO thread, and results are observed on the main thread so the
        // callbacks can update views and start activities.
        disposable = ApiService.create(activity.applicationContext).create_new_user(registerModel).subscribeOn(
            Schedulers.io()
        ).observeOn(
            AndroidSchedulers.mainThread()
        ).distinctUntilChanged()
            .subscribe({ result: RegisterResult? ->
                result?.let {
                    // A response counts as a success only when message is "success" and
                    // data.result is "logged_in_successfully"; a success message with any other
                    // result falls through to the generic error toast.
                    if (it.message == "success") {
                        if (it.data?.result == "logged_in_successfully") {
                            // The user and token are stored as Gson JSON, so the token string is
                            // saved with surrounding quotes, unlike the "Bearer " form written to
                            // Hawk below.
                            putPref(activity, "User", Gson().toJson(it.data?.user))
                            putPref(activity, "Token", Gson().toJson(it.data?.user?.token))
                            // Missing fields get defaults here: user id "1", token "", type
                            // "customer" and language "en" when LocaleManager has none.
                            DatabaseHelper(activity).addUserState(
                                id = it.data?.user?.user_id ?: "1",
                                state = "1",
                                token = it.data?.user?.token ?: "",
                                type = it.data?.user?.type ?: "customer",
                                options = "",
                                lang = LocaleManager(activity).language ?: "en"
                            )
                            Hawk.put("Token", "Bearer ${it.data?.user?.token}")
                            Hawk.put("User", Gson().toJson(it.data?.user))
                            // finishAffinity closes this activity and those below it in the task,
                            // so Back from MainActivity does not return to the sign-in screens.
                            activity.finishAffinity()
                            activity.startActivity(Intent(activity, MainActivity::class.java))
                            activity.animateStart()
                        } else {
                            activity.showToast(activity.resources.getString(R.string.someError))
                        }
                    } else {
                        // Failed registrations are told apart only by errors.email, and any other
                        // code or a missing errors object shows the generic message.
                        if (it.errors?.email == "email_is_not_valid") {
                            activity.showToast(activity.resources.getString(R.string.email_is_not_valid))
                        } else if (it.errors?.email == "email_already_exists") {
                            activity.showToast(activity.resources.getString(R.string.email_already_exists))
                        } else {
                            activity.showToast(activity.resources.getString(R.string.someError))
                        }
                    }
                }
                // Runs after every non-error emission, including a null result and after the
                // activity has been finished above.
                activity.dissmisLoading()
            }) {
                // Any error from the stream, not only a connectivity failure, shows the
                // no-internet message.
                activity.dissmisLoading()
                activity.showToast(activity.resources.getString(R.string.noInternet))
            }
    }

    /**
     * Links social credentials to an account through the update endpoint, and its response
     * handling matches register's.
     */
    fun updateSocialAccount(
        socialEmail: String = "",
        socialName: String = "",
        id: String = "",
        image: String = "",
        phone: String = "",
        type: String,
        activity: Activity
    ) {
        // user_name and social_provided_email both hold "${type}_$id" while social_provided_id
        // holds only the type; for GOOGLE and id 7, both get "GOOGLE_7" and social_provided_id
        // gets "GOOGLE".
        val model = ProfileModel(
            name = socialName,
            email = "${type}_$socialEmail",
            user_name = "${type}_$id",
            social_provided_email = "${type}_$id",
            social_provided_id = type,
            phone_number = phone
        )
        hideKeyboard(activity)
        activity.showLoading()
        disposable =
            ApiService.create(activity.applicationContext).update_social_account(model).subscribeOn(
                Schedulers.io()
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).distinctUntilChanged()
                .subscribe({ result: LoginPasswordResult? ->
                    result?.let {
                        // Same success rule as register: message "success" and data.result
                        // "logged_in_successfully" must both hold.
                        if (it.message == "success") {
                            if (it.data?.result == "logged_in_successfully") {
                                putPref(activity, "User", Gson().toJson(it.data?.user))
                                putPref(activity, "Token", Gson().toJson(it.data?.user?.token))
                                DatabaseHelper(activity).addUserState(
                                    id = it.data?.user?.user_id ?: "1",
                                    state = "1",
                                    token = it.data?.user?.token ?: "",
                                    type = it.data?.user?.type ?: "customer",
                                    options = "",
                                    lang = LocaleManager(activity).language ?: "en"
                                )
                                Hawk.put("Token", "Bearer ${it.data?.user?.token}")
                                Hawk.put("User", Gson().toJson(it.data?.user))
                                activity.finishAffinity()
                                activity.startActivity(Intent(activity, MainActivity::class.java))
                                activity.animateStart()
                            } else {
                                activity.showToast(activity.resources.getString(R.string.someError))
                            }
                        } else {
                            // Error codes are read from errors.email, just as in register.
                            if (it.errors?.email == "email_is_not_valid") {
                                activity.showToast(activity.resources.getString(R.string.email_is_not_valid))
                            } else if (it.errors?.email == "email_already_exists") {
                                activity.showToast(activity.resources.getString(R.string.email_already_exists))
                            } else {
                                activity.showToast(activity.resources.getString(R.string.someError))
                            }
                        }
                    }
                    // Closes the loading indicator after the response is handled, even when the
                    // result is null.
                    activity.dissmisLoading()
                }) {
                    activity.dissmisLoading()
                    activity.showToast(activity.resources.getString(R.string.noInternet))
                }
    }

    /**
     * The view is the anchor that revealShow animates from when the dialog closes, and
     * selectedEmail receives the entered text.
     */
    fun showDialogRequiredEmail(
        view: View,
        activity: Activity,
        selectedEmail: (String) -> Unit,

        ) {
        // The dialog uses a custom style and the dialog_enter_email layout, which must contain the
        // cancel, complete and email views looked up below.
        val builderDialog = AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
        val dialogView =
            activity.layoutInflater.inflate(R.layout.dialog_enter_email, null)
        builderDialog.setView(dialogView)
        val dialog = builderDialog.create()
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            // Cancel closes the dialog through revealShow with false and never invokes the
            // callback.
            revealShow(activity, view, dialogView, false, dialog)
        }
        dialogView.findViewById<Button>(R.id.complete).setOnClickListener {
            // The text is passed as entered, untrimmed and possibly empty, because no check is
            // made before the callback.
            val email = dialogView.findViewById<EditText>(R.id.email).text.toString()
            selectedEmail(email)
            // The callback runs before the closing animation starts, so it sees the dialog still
            // open.
            revealShow(activity, view, dialogView, false, dialog)
        }
        dialog.show()
    }

    /**
     * Logs in with a phone number and the provider id as password; the "${type}_" prefix added
     * below must match the one register used, so FACEBOOK with id 42 sends "FACEBOOK_42".
     */
    fun login(
        phone: String = "",
        password: String = "",
        type: String,
        activity: Activity
    ) {
        activity.showLoading()
        disposable = ApiService.create(activity.applicationContext).login(
            LoginPasswordModel(
                phone = phone,
                password = "${type}_$password"
            )
        ).subscribeOn(
            Schedulers.io()
        ).observeOn(
            AndroidSchedulers.mainThread()
        ).distinctUntilChanged()
            .subscribe({ result: LoginPasswordResult? ->
                disposable?.dispose()
                // The subscription was disposed just above, before the result is handled, so no
                // further emissions reach this handler.
                result?.let { it ->
                    if (it.message == "success") {
                        // Only accounts whose type is "customer" are stored and sent to
                        // MainActivity; any other type, or a missing user, gets an informational
                        // toast and stays on the current screen.
                        if (it.data?.user?.type == "customer") {
                            putPref(activity, "User", Gson().toJson(it.data?.user))
                            putPref(activity, "Token", Gson().toJson(it.data?.user?.token))
                            DatabaseHelper(activity).addUserState(
                                id = it.data?.user?.user_id ?: "1",
                                state = "1",
                                token = it.data?.user?.token ?: "",
                                type = it.data?.user?.type ?: "customer",
                                options = "",
                                lang = LocaleManager(activity).language ?: "en"
                            )
                            Hawk.put("Token", "Bearer ${it.data?.user?.token}")
                            Hawk.put("User", Gson().toJson(it.data?.user))
                            activity.finishAffinity()
                            activity.startActivity(Intent(activity, MainActivity::class.java))
                            activity.animateStart()
                        } else {
                            activity.showToast(
                                activity.resources.getString(R.string.your_account_is_provider_not_customer_you_have_to_use_Provider_App),
                                ToastableType.Info
                            )
                        }

                    } else {
                        // Failures are told apart by errors.global, unlike register and update,
                        // which read errors.email; unmatched codes show the generic message.
                        if (it.errors?.global == "account_does_not_exist") {
                            activity.showToast(activity.resources.getString(R.string.account_does_not_exist))
                        } else if (it.errors?.global == "password_is_not_correct") {
                            activity.showToast(activity.resources.getString(R.string.password_is_not_correct))
                        } else if (it.errors?.global == "account_pending_verification") {
                            activity.showToast(activity.resources.getString(R.string.account_pending_verification))
                        } else if (it.errors?.global == "account_pending_approval") {
                            activity.showToast(activity.resources.getString(R.string.account_pending_approval))
                        } else if (it.errors?.global == "social_account_is_different_call_update_social_account_service_or_try_another_social_account") {
                            activity.showToast(activity.resources.getString(R.string.social_account_is_different))
                        } else {
                            activity.showToast(activity.resources.getString(R.string.someError))
                        }
                    }
                }
                // Dismissed for every non-error emission, after either branch or a null result.
                activity.dissmisLoading()
            }) {
                // The error path also disposes the shared subscription before hiding the loading
                // indicator.
                disposable?.dispose()
                activity.dissmisLoading()
                activity.showToast(activity.resources.getString(R.string.noInternet))
            }
    }

}
