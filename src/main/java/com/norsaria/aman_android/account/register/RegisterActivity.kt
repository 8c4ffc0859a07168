/*
 * Registers a new account for the phone number passed in the launching intent, either through a
 * form (name, email, password, confirmation, optional picture) or through Facebook or Google
 * sign-in. Text watchers copy each form field into the shared RegisterModel as the user types.
 * register() validates that model, compresses the picked image and sends everything as one
 * multipart request through ApiService; on success it stores the user and token, clears the task
 * and opens MainActivity. Social sign-ins collect id, name, email and photo and hand them, with
 * the phone, to SocialUtil.register, asking for an email by dialog when the provider gives none.
 * onActivityResult routes results by request code: 500 to Google, 1 to the image picker, and every
 * code except 500 to the Facebook callback manager.
 */
package com.norsaria.aman_android.account.register

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.esafirm.imagepicker.model.Image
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
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.norsaria.aman_android.R
import com.norsaria.aman_android.SocialUtil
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
import com.norsaria.aman_android.utils.loadLocalImage
import com.norsaria.aman_android.utils.putPref
import com.norsaria.aman_android.utils.setStatusBarColor
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.orhanobut.hawk.Hawk
import id.zelory.compressor.Compressor
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import java.net.URLEncoder
import java.util.Arrays
import kotlinx.android.synthetic.main.activity_register.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class RegisterActivity : AppCompatActivity() {
    /**
     * Stays null until the first Facebook tap and is replaced on every tap, so onActivityResult
     * always forwards to the manager the latest callback was registered on; the safe call there
     * skips it before any tap.
     */
    var callbackManager: CallbackManager? = null
    /**
     * Holds the subscription from the last register() call so onDestroy can dispose it and stop a
     * late server response from reaching this activity's views.
     */
    private var disposable: Disposable? = null
    /**
     * Filled from the "Phone" extra in onCreate; copied into the model for form registration and
     * passed directly to every social registration.
     */
    private  var phone = ""
    /**
     * Request code of the Google sign-in intent; it must stay different from 1, which
     * onActivityResult treats as an image picker result.
     */
    private val GoogleSignInRequestCode = 500
    /**
     * Written only by the text watchers set up in init() and read by register(), so it always
     * mirrors the current trimmed field contents.
     */
    private var model: RegisterModel = RegisterModel()
    /**
     * Picked images; the picker is limited to one, so register() uploads only image[0], and
     * start() passes this list back as the picker's origin so the last choice stays selected.
     */
    private var image: List<Image> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        setStatusBarColor(android.R.color.transparent)
        // Read before initViews() and init() because the Facebook and Google handlers capture
        // phone when they run registration.
        phone = intent.getStringExtra("Phone")
        model.phone = phone
        initViews()
        init()
    }

    override fun attachBaseContext(base: Context) {
        // Wraps the base context with the stored locale before the activity builds its resources,
        // so every getString call below resolves in the chosen language.
        super.attachBaseContext(LocaleManager(base).setLocale(base))
    }


    private fun initViews() {
        facebook.setOnClickListener {
            // Ends any earlier Facebook session so each tap starts a fresh login instead of
            // reusing a cached token.
            LoginManager.getInstance().logOut()
            callbackManager = CallbackManager.Factory.create()
            // Permissions are set on the hidden login button, which performClick at the end of
            // this handler triggers; email must be requested here or the Graph response lacks it.
            facebookHidden.setReadPermissions(Arrays.asList("public_profile", "email"))
            LoginManager.getInstance().loginBehavior = LoginBehavior.DEVICE_AUTH
            // The callback is registered on the manager created just above; results arrive through
            // onActivityResult, which forwards them to callbackManager.
            LoginManager.getInstance().registerCallback(
                callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult?) {
                        // When no profile is cached yet, a tracker is created that stops itself on
                        // the first profile change; nothing below reads the profile it receives.
                        var mProfileTracker: ProfileTracker? = null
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
                        // Asks the Graph API for the fields set in the bundle below; the lambda
                        // runs when the response arrives, after showLoading at the end of
                        // onSuccess.
                        val request =
                            GraphRequest.newMeRequest(loginResult?.accessToken) { `object`, response ->
                                if (response.error != null) {
                                    dissmisLoading()
                                    showToast(resources.getString(R.string.someError))
                                } else {
                                    val id = `object`.optString("id")
                                    val name = `object`.optString("name")
                                    // The picture URL is built from the id with type=large rather
                                    // than read from the picture field of the response.
                                    val image = "https://graph.facebook.com/$id/picture?type=large"
                                    val email = `object`.optString("email")
                                    // A blank email means the user refused or has none, so loading
                                    // is hidden and the dialog collects one; its lambda receives
                                    // the typed address as it and then registers.
                                    if (email.isNullOrBlank()) {
                                        dissmisLoading()
                                            SocialUtil.showDialogRequiredEmail(
                                            facebook,
                                            this@RegisterActivity
                                        ) {
                                            showLoading()
                                            SocialUtil.register(
                                                it,
                                                name,
                                                id,
                                                image,
                                                phone,
                                                "FACEBOOK",
                                                this@RegisterActivity
                                            )
                                        }
                                    } else {
                                        SocialUtil.register(
                                            email,
                                            name,
                                            id,
                                            image,
                                            phone,
                                            "FACEBOOK",
                                            this@RegisterActivity
                                        )
                                    }

                                }
                                // Runs after either branch: deletes the app's granted permissions
                                // with a DELETE on /me/permissions and logs out when that
                                // finishes, while the logOut below runs at once without waiting.
                                GraphRequest(
                                    AccessToken.getCurrentAccessToken(),
                                    "/me/permissions/",
                                    null,
                                    HttpMethod.DELETE
                                ) {
                                    LoginManager.getInstance().logOut()
                                }.executeAsync()
                                LoginManager.getInstance().logOut()
                            }
                        val parameters = Bundle()
                        parameters.putString(
                            "fields",
                            "id,name,email,picture.type(large)"
                        )
                        request.parameters = parameters
                        request.executeAsync()
                        // Loading is shown only here, so the error and blank-email paths in the
                        // callback above are the ones that dismiss it.
                        showLoading()
                    }

                    // Cancel and error leave the screen unchanged; no loading has been shown at
                    // that point, so nothing needs dismissing.
                    override fun onCancel() {
                    }

                    override fun onError(error: FacebookException?) {
                    }
                })
            // Starts the actual login through the hidden Facebook button, with the permissions and
            // callback prepared above.
            facebookHidden.performClick()
        }
        google.setOnClickListener {
            val gso: GoogleSignInOptions =
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build()
            val mGoogleSignInClient: GoogleSignInClient =
                GoogleSignIn.getClient(this@RegisterActivity, gso)
            // Signs out and revokes the previous Google account so the sign-in intent asks for an
            // account again; both calls are asynchronous and are not awaited before the intent
            // starts.
            mGoogleSignInClient?.signOut()
            mGoogleSignInClient?.revokeAccess()
            val signInIntent: Intent = mGoogleSignInClient.signInIntent
            startActivityForResult(signInIntent, GoogleSignInRequestCode)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The Facebook SDK receives every result except Google's, including picker results with
        // code 1, and its callback manager acts only on the codes it issued.
        if (requestCode != GoogleSignInRequestCode) {
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        }
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == GoogleSignInRequestCode) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
        if (requestCode == 1) {
            // Reads the images chosen in the picker started by start(1).
            val images = ImagePicker.getImages(data)
            // Nothing was picked (e.g. the picker was cancelled)
            if (!images.isNullOrEmpty()) {
                // Replaces any earlier selection and shows the first image as the preview;
                // register() later uploads that same path.
                image = images as ArrayList<Image>
                imageView1.loadLocalImage(image[0].path)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which jumps to
            // the catch block; the fields below read completedTask.result again.
            val account = completedTask.getResult(ApiException::class.java)
            // Missing account values become empty strings, so a null email reaches the blank check
            // below instead of failing.
            val id = completedTask?.result?.id ?: ""
            val email = completedTask?.result?.email ?: ""
            val name = completedTask?.result?.displayName ?: ""
            val photo = completedTask?.result?.photoUrl?.toString() ?: ""
            // Same flow as Facebook: without an email, loading is hidden and the dialog asks for
            // one before registering with provider "GOOGLE".
            if (email.isBlank()) {
                dissmisLoading()
                    SocialUtil.showDialogRequiredEmail(google, this) {
                        showLoading()
                        SocialUtil.register(it, name, id, photo, phone, "GOOGLE", this)
                    }
                } else {
                    // Loading is shown just before registration; SocialUtil.register receives this
                    // activity as context.
                    showLoading()
                    SocialUtil.register(email, name, id, photo, phone, "GOOGLE", this)
                }
            } catch (e: Throwable) {
                // A cancelled sign-in needs no message; any other failure does.
                if ((e as? ApiException)?.statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                    showToast(resources.getString(R.string.someError))
            }
        }

        override fun onBackPressed() {
            super.onBackPressed()
            // Runs the shared transition after the default back handling closes this screen.
            animateStart()
        }

        override fun onDestroy() {
            super.onDestroy()
            // Disposing the pending request keeps its result and error consumers from touching
            // views after destruction.
            disposable?.dispose()
        }

        private fun init() {
            image_change.setOnClickListener {
                // Request code 1 is what onActivityResult checks to treat the result as a picked
                // image.
                start(1)
            }

            register.setOnClickListener {
                // All validation happens inside register(); this listener only triggers it.
                register()
            }

            // onTextChanged receives the whole current text in p0, not just the change, so
            // assigning it each time keeps the model equal to the field.
            name.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

                    // An emptied field and whitespace-only input are stored as "" after trim, and
                    // register() then reports it as a missing field.
                    model.name = p0.toString().trim()
                }

                override fun afterTextChanged(p0: Editable) {

                }

            })
            email.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

                    // Trimmed like the name, so an email typed with surrounding spaces is sent
                    // without them.
                    model.email = p0.toString().trim()
                }

                override fun afterTextChanged(p0: Editable) {

                }

            })
            password.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                    // Both password fields are trimmed the same way, so spaces around either one
                    // cannot cause a mismatch in register().
                    model.password = p0.toString().trim()
                }

                override fun afterTextChanged(p0: Editable) {

                }

            })
            confirmPassword.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                    // Compared with model.password in register() before any request is sent.
                    model.password_confirmation = p0.toString().trim()
                }

                override fun afterTextChanged(p0: Editable) {

                }

            })
        }

        private fun register() {
            // Checks run in order and the first failure shows its warning and stops: empty fields,
            // then mismatch, then name length; name "Ali" with passwords "abc" and "abd" stops at
            // the mismatch toast.
            if (model.name.isNullOrEmpty() || model.email.isNullOrEmpty()
                || model.password.isNullOrEmpty() || model.password_confirmation.isNullOrEmpty()
            ) {
                showToast(resources.getString(R.string.allFieldsIsRequired), ToastableType.Warning)
                return
            }
            if (model.password != model.password_confirmation) {
                showToast(resources.getString(R.string.passwordMismatch), ToastableType.Warning)
                return
            }
            // The elvis binds before the comparison, so this tests (length ?: 0) >= 100: a
            // 99-character name passes, a 100-character name is rejected.
            if (model.name?.length ?: 0 >= 100) {
                showToast(resources.getString(R.string.nameMaxLength), ToastableType.Warning)
                return
            }
            // Without a picked image the part stays null and the request is sent with no image
            // part.
            var part: MultipartBody.Part? = null
            if (image.size > 0) {
                val path = image[0].path
                part = getMultipart(path, "image")
            }
            hideKeyboard()
            showLoading()
            // Every text field goes as a text/plain part with null replaced by ""; account_type
            // and registration_type are not set in this class and come from whatever RegisterModel
            // holds.
            val apiService: ApiService = ApiService.Factory.create(this)
            disposable = apiService.create_new_user(
                part,
                RequestBody.create(MediaType.parse("text/plain"), model.phone ?: ""),
                RequestBody.create(MediaType.parse("text/plain"), model.name ?: ""),
                RequestBody.create(MediaType.parse("text/plain"), model.email ?: ""),
                RequestBody.create(MediaType.parse("text/plain"), model.password ?: ""),
                RequestBody.create(
                    MediaType.parse("text/plain"),
                    model.password_confirmation ?: ""
                ),
                RequestBody.create(MediaType.parse("text/plain"), model.account_type ?: ""),
                RequestBody.create(MediaType.parse("text/plain"), model.registration_type ?: "")
            ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(Consumer<RegisterResult> { result: RegisterResult? ->
                    if (result?.message == "success") {
                        if (result.data?.result == "logged_in_successfully") {
                            // The user is stored three ways: as JSON in preferences, as a database
                            // row, and in Hawk with the token prefixed by "Bearer "; Gson
                            // serialises the token string with surrounding quotes in preferences.
                            putPref("User", Gson().toJson(result.data?.user))
                            putPref("Token", Gson().toJson(result.data?.user?.token))
                            val helper = DatabaseHelper(this)
                            // Missing values fall back to user id "1", type "customer" and
                            // language "en", and the second and fifth arguments are fixed
                            // literals.
                            helper.addUserState(
                                result?.data?.user?.user_id ?: "1",
                                "1",
                                result?.data?.user?.token ?: "",
                                result?.data?.user?.type ?: "customer",
                                "",
                                LocaleManager(this).language ?: "en"
                            )
                            Hawk.put("Token", "Bearer ${result.data?.user?.token}")
                            Hawk.put("User", Gson().toJson(result.data?.user))
                            // Clears this task's whole back stack before opening MainActivity, so
                            // back from home does not return to registration or the phone screen.
                            finishAffinity()
                            startActivity(
                                Intent(
                                    this@RegisterActivity,
                                    MainActivity::class.java
                                )
                            )
                            animateStart()
                        } else {
                            showToast(resources.getString(R.string.someError))
                        }
                    } else {
                        // Only the first matching server error is shown, checked in order email,
                        // name, phone; anything unrecognised gets the generic message.
                        if (result?.errors?.email == "email_is_not_valid")
                            showToast(resources.getString(R.string.email_is_not_valid))
                        else if (result?.errors?.email == "email_already_exists")
                            showToast(resources.getString(R.string.email_already_exists))
                        else if (result?.errors?.name == "name_must_be_string")
                            showToast(resources.getString(R.string.name_must_be_string))
                        else if (result?.errors?.name == "name_exceeds_the_allowed_number_of_characters")
                            showToast(
                                resources.getString(R.string.name_exceeds_the_allowed_number_of_characters)
                            )
                        else if (result?.errors?.phone == "phone_number_already_exists")
                            showToast(resources.getString(R.string.phone_number_already_exists))
                        else
                            showToast(resources.getString(R.string.someError))
                    }
                    // Loading is hidden after both the success and the failure branches of a
                    // delivered result.
                    dissmisLoading()
                }, Consumer { error: Throwable? ->
                    dissmisLoading()
                    showToast(resources.getString(R.string.noInternet))
                })
        }


        /**
         * Opens the picker in single-selection folder mode with the camera available, without
         * videos, and returns the result to onActivityResult under requestCode.
         */
        fun start(requestCode: Int) {
            val imagePicker = ImagePicker.create(this)
                .language(LocaleManager(this).getLanguage())
                .theme(R.style.ImagePickerTheme)
                .returnMode(ReturnMode.NONE) // set whether pick and / or camera action should return immediate result or not.
                .folderMode(true) // set folder mode
                .includeVideo(false)
                .toolbarArrowColor(Color.RED) // set toolbar arrow up color
                .toolbarFolderTitle("Folder") // folder selection title
                .toolbarImageTitle("Tap to select") // image selection title
                .toolbarDoneButtonText("DONE") // done button text
                .single()
            // Only the profile-image request restores the previous selection as the picker's
            // starting state.
            if (requestCode == 1)
                imagePicker.origin(image as ArrayList<Image>)
            imagePicker.limit(1)
                .showCamera(true) // show camera or not
                .imageDirectory("Camera") // captured image directory name
                .start(requestCode)
        }

        private fun getMultipart(path: String, name: String): MultipartBody.Part {
            // Compresses the picked file to JPEG at quality 75, bounded by 800 pixels on each
            // side, before uploading, so large camera photos are not sent at full size.
            val file =
                Compressor(this)
                    .setMaxWidth(800)
                    .setMaxHeight(800)
                    .setQuality(75)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .compressToFile(File(path))

            val reqImg: RequestBody = RequestBody.create(MediaType.parse("image/*"), file)
            // The filename is URL-encoded before going into the multipart header, so "my
            // photo.jpg" is sent as "my+photo.jpg".
            return MultipartBody.Part.createFormData(
                name,
                URLEncoder.encode(file.name, "utf-8"),
                reqImg
            )
        }
    }
