/*
 * Shows a message naming the social provider (from the "SocialType" extra) that the given phone is
 * linked to, and lets the user either sign in with that provider or re-link the account after
 * confirming a code. Tapping a provider icon starts Facebook or Google sign-in, and the results
 * come back through onActivityResult to the Facebook callback manager or to handleSignInResult.
 * The visibility of the updateAccount view acts as a mode flag. While it is shown, a successful
 * sign-in calls SocialUtil.login; once ActivationActivity returns OK, updateSocialAccount hides it
 * and later sign-ins call SocialUtil.updateSocialAccount. The send-code request is held in
 * disposable until onDestroy.
 */
package com.norsaria.aman_android.account.login.social

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.Profile
import com.facebook.ProfileTracker
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.norsaria.aman_android.R
import com.norsaria.aman_android.SocialUtil
import com.norsaria.aman_android.account.activation.ActivationActivity
import com.norsaria.aman_android.account.activation.model.ResendCodeModel
import com.norsaria.aman_android.account.activation.model.ResendCodeResult
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.animateStart
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.setStatusBarColor
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Arrays

class LoginBySocialActivity : AppCompatActivity() {

    /**
     * Stays null until the Facebook icon is first tapped, so onActivityResult forwards nothing to
     * Facebook before then.
     */
    var callbackManager: CallbackManager? = null

    /**
     * Request code for the Google sign-in intent; onActivityResult routes by it, so it must differ
     * from UpdateSocialAccountCode (103).
     */
    private val GoogleSignInRequestCode = 500
    /**
     * Passed to every login and update call, and used as both phone fields of the send-code model.
     */
    var phone = ""
    /**
     * Only "FACEBOOK" and "GOOGLE" change the UI; any other value leaves the message and icons as
     * the layout defines them.
     */
    private var socialType = ""
    private var disposable: Disposable? = null

    /**
     * Wraps the base context with the LocaleManager locale before any resources load, so the
     * strings built in initViews follow that locale.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager(base).setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_by_social)
        setStatusBarColor(this, android.R.color.transparent)
        initViews()
    }

    private fun initViews() {
        // Both extras are force-unwrapped, so a caller that omits "Phone" or "SocialType" crashes
        // the activity here.
        phone = intent.getStringExtra("Phone")!!
        socialType = intent.getStringExtra("SocialType")!!

        when (socialType) {
            "FACEBOOK" -> {
                // The text is message 1, a space, the provider name, a period with no following
                // space, then message 2.
                findViewById<TextView>(R.id.socialMessage).text =
                    resources.getString(R.string.socialLoggedMsg1) + " " + resources.getString(R.string.facebook) + "." + resources.getString(
                        R.string.socialLoggedMsg2
                    )
                findViewById<ImageView>(R.id.facebook).visibility = View.VISIBLE
            }
            "GOOGLE" -> {
                findViewById<TextView>(R.id.socialMessage).text =
                    resources.getString(R.string.socialLoggedMsg1) + " " + resources.getString(R.string.google) + "." + resources.getString(
                        R.string.socialLoggedMsg2
                    )
                findViewById<ImageView>(R.id.google).visibility = View.VISIBLE
            }
        }

        // Besides starting the code flow, this view's visibility is read by both sign-in handlers
        // to pick login or update.
        findViewById<TextView>(R.id.updateAccount).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                sendCodeForUpdateAccount()
            }
        })

        findViewById<ImageView>(R.id.facebook).setOnClickListener {
            // Clears any current Facebook login before each attempt, so a fresh login is requested
            // every time.
            LoginManager.getInstance().logOut()
            // A new manager is made on every tap, and onActivityResult forwards to whichever one
            // was made last.
            callbackManager = CallbackManager.Factory.create()
            findViewById<LoginButton>(R.id.facebookHidden).setReadPermissions(
                Arrays.asList("public_profile", "email")
            )
            // Set on the shared LoginManager singleton, so it stays in effect for later logins
            // made through it.
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.DEVICE_AUTH)
            LoginManager.getInstance().registerCallback(callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(result: LoginResult?) {
                        var mProfileTracker: ProfileTracker? = null
                        // The tracker is built only when no profile is cached and stops itself on
                        // the first change; nothing below reads it.
                        if (Profile.getCurrentProfile() == null) {
                            mProfileTracker = object : ProfileTracker() {
                                override fun onCurrentProfileChanged(
                                    oldProfile: Profile?,
                                    currentProfile: Profile?
                                ) {
                                    mProfileTracker?.stopTracking()
                                }
                            }
                        }


                        // Fetches the user's own Graph object with the login token; the lambda
                        // gets the parsed JSON and the raw response.
                        val request = GraphRequest.newMeRequest(
                            result?.accessToken
                        ) { `object`, response ->
                            if (response.error != null) {
                                // Closes the spinner opened after the request was sent, then
                                // reports a generic error.
                                dissmisLoading(this@LoginBySocialActivity)
                                showToast(this@LoginBySocialActivity, resources.getString(R.string.someError))
                            } else {
                                // optString yields an empty string for a missing key, so a
                                // withheld email reaches the blank-email branch below.
                                val id = `object`.optString("id")
                                val name = `object`.optString("name")
                                // The picture URL is built from the id, not read from the
                                // response.
                                val profilePictureUrl =
                                    "https://graph.facebook.com/" + id + "/picture?type=large"
                                val email = `object`.optString("email")

                                // Visible means the account has not been re-linked yet, so this
                                // signs in with the existing link instead of updating it.
                                if (findViewById<TextView>(R.id.updateAccount).visibility == View.VISIBLE) {
                                    SocialUtil.login(phone, id, "FACEBOOK", this@LoginBySocialActivity)
                                } else {
                                    // With no email, the spinner is closed and a dialog asks for
                                    // one; the lambda receives the entered email as it and resumes
                                    // the update.
                                    if (email.isNullOrBlank()) {
                                        dissmisLoading(this@LoginBySocialActivity)
                                        SocialUtil.showDialogRequiredEmail(
                                            findViewById<ImageView>(R.id.facebook),
                                            this@LoginBySocialActivity
                                        ) {
                                            showLoading(this@LoginBySocialActivity)
                                            SocialUtil.updateSocialAccount(it, name, id, profilePictureUrl, phone, "FACEBOOK", this@LoginBySocialActivity)
                                        }
                                    } else {
                                        SocialUtil.updateSocialAccount(
                                            email,
                                            name,
                                            id,
                                            profilePictureUrl,
                                            phone,
                                            "FACEBOOK",
                                            this@LoginBySocialActivity
                                        )
                                    }
                                }
                            }

                            // Runs after either branch, including the error one. It deletes the
                            // app's permissions for the current token, then logs out when that
                            // call finishes.
                            GraphRequest(
                                AccessToken.getCurrentAccessToken(),
                                "/me/permissions/",
                                null,
                                HttpMethod.DELETE,
                                {
                                    LoginManager.getInstance().logOut()

                                }
                            ).executeAsync()
                            // Logs out at once as well, without waiting for the DELETE call; that
                            // request already holds the token read before this line.
                            LoginManager.getInstance().logOut()
                        }
                        // Limits the Graph response to the listed fields.
                        val parameters = Bundle()
                        parameters.putString(
                            "fields",
                            "id,name,email,picture.type(large)"
                        )
                        request.parameters = parameters
                        request.executeAsync()
                        // Shown after the request is sent; the error and missing-email paths above
                        // close it.
                        showLoading(this@LoginBySocialActivity)
                    }

                    // The spinner is only shown in onSuccess, so a cancelled or failed login
                    // leaves none open.
                    override fun onCancel() {}

                    override fun onError(error: FacebookException) {}
                })
            // Clicking the hidden button starts the login with the permissions set above.
            findViewById<LoginButton>(R.id.facebookHidden).performClick()
        }


        findViewById<ImageView>(R.id.google).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // requestEmail makes the account email available to handleSignInResult.
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build()

                val mGoogleSignInClient = GoogleSignIn.getClient(this@LoginBySocialActivity, gso)

                if (mGoogleSignInClient != null) {
                    // Sign-out and revoke are started but not awaited before the sign-in intent is
                    // launched.
                    mGoogleSignInClient.signOut()
                }
                if (mGoogleSignInClient != null) {
                    mGoogleSignInClient.revokeAccess()
                }
                val signInIntent = mGoogleSignInClient.signInIntent
                // The result returns to onActivityResult under request code 500.
                startActivityForResult(signInIntent, GoogleSignInRequestCode)
            }
        })
    }

    /**
     * On a successful send, opens ActivationActivity with the same model as JSON under
     * "ResendCodeModel" and waits for a result under code 103.
     */
    private fun sendCodeForUpdateAccount() {
        sendCodeWithConfirmation(
            ResendCodeModel(
                phone,
                phone,
                "update_social_account"
            )
        ) {
            this@LoginBySocialActivity.startActivityForResult(
                Intent(this@LoginBySocialActivity, ActivationActivity::class.java).setFlags(0).putExtras(
                    Bundle().apply {
                        putString("ResendCodeModel", Gson().toJson(
                            ResendCodeModel(
                                phone,
                                phone,
                                "update_social_account"
                            )))
                    }), UpdateSocialAccountCode)
            animateStart(this)
        }
    }

    /**
     * Hiding updateAccount switches both sign-in handlers from SocialUtil.login to
     * SocialUtil.updateSocialAccount, and both icons become tappable.
     */
    private fun updateSocialAccount() {
        findViewById<TextView>(R.id.socialMessage).visibility = View.GONE
        findViewById<TextView>(R.id.updateAccount).visibility = View.GONE

        findViewById<ImageView>(R.id.facebook).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.google).visibility = View.VISIBLE
    }

    /**
     * The spinner opened here is closed on both the success and error paths.
     */
    private fun sendCodeWithConfirmation(model: ResendCodeModel, funResult: () -> Unit) {
        showLoading(this)

        disposable = ApiService.create(this).send_code(model)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                { result: ResendCodeResult ->
                    if (result.message == "success")
                    /*success*/ {
                        // funResult runs before the spinner is dismissed at the end of this block.
                        funResult()
                    }

                    /*errors*/
                    else {
                        /*global*/
                        if (result.errors?.global == "phone_number_already_exists") {
                            showToast(this, resources.getString(R.string.phone_number_already_exists))
                        }

                        else if (result.errors?.global == "new_phone_number_is_required") {
                            showToast(this, resources.getString(R.string.new_phone_number_is_required))
                        }
                        /*field*/
                        else if (result.errors?.new_phone == "phone_number_already_exists") {
                            showToast(this, resources.getString(R.string.phone_number_already_exists))
                        }
                        //Server Error
                        else {
                            showToast(this, resources.getString(R.string.someError))
                        }
                    }
                    dissmisLoading(this)

                }
            ) { e: Throwable ->
                dissmisLoading(this@LoginBySocialActivity)
                // Any Throwable, including a response that fails to parse, is reported as a
                // network failure.
                showToast(this@LoginBySocialActivity,resources.getString(R.string.noInternet))
            }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every code other than 500, 103 included, is offered to the Facebook manager when one
        // exists.
        if (requestCode != GoogleSignInRequestCode) {
            if (callbackManager != null)
                callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
        if (requestCode == GoogleSignInRequestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }

        // This is a separate check, so update mode starts only when ActivationActivity returns
        // RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == UpdateSocialAccountCode){
            updateSocialAccount()
        }
    }


    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {

            // Throws ApiException on failure, which the catch below handles; the later getResult()
            // calls on the same completed task return that same account.
            val account = completedTask.getResult(ApiException::class.java)
            val account_id = completedTask.getResult()?.id ?: ""
            val account_email = completedTask.getResult()?.email ?: ""
            val account_name = completedTask.getResult()?.displayName ?: ""
            val account_image = completedTask.getResult()?.photoUrl?.toString()?:""


            // Same mode split as the Facebook path: log in while updateAccount is visible,
            // otherwise update the link.
            if (findViewById<TextView>(R.id.updateAccount).visibility == View.VISIBLE) {
                SocialUtil.login(phone, account_id, "GOOGLE", this)
            } else {
                if (account_email.isNullOrBlank()) {
                    dissmisLoading(this)
                    // The dialog is anchored on the Facebook icon view for Google sign-ins as
                    // well.
                    SocialUtil.showDialogRequiredEmail(
                        findViewById<ImageView>(R.id.facebook),
                        this
                    ) {
                        showLoading(this)
                        SocialUtil.updateSocialAccount(it, account_name, account_id, account_image, phone, "GOOGLE", this)
                    }
                } else {
                    SocialUtil.updateSocialAccount(
                        account_email, account_name, account_id,
                        account_image, phone, "GOOGLE", this
                    )
                }
            }

        } catch (e: Throwable) {
            // A cancelled sign-in needs no message; any other failure does.
            if ((e as? ApiException)?.statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                showToast(this, resources.getString(R.string.someError))
        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super, so the transition is applied as this activity finishes.
        animateStart(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a late send-code result from reaching this destroyed activity and its
        // views.
        disposable?.dispose()
    }
    companion object {
        /**
         * Request code for ActivationActivity; onActivityResult checks it together with RESULT_OK.
         */
        const val UpdateSocialAccountCode = 103
    }
}
