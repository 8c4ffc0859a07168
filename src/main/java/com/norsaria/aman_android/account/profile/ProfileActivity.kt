/*
 * Shows and edits the signed-in user's profile: on creation it loads the user from the server,
 * fills the form, and wires listeners only once that load succeeds. Edits land in the in-memory
 * user and emailString, and the update button sends them either straight to the API or, after a
 * new cropped image, through the single-thread compress executor. Successful server replies are
 * mirrored into Hawk, shared preferences and the local database, and token errors clear or end the
 * session. Password and phone changes return through onActivityResult and open dialogs whose
 * results feed the matching API calls.
 */
package com.norsaria.aman_android.account.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.activation.model.ResendCodeModel
import com.norsaria.aman_android.account.profile.model.ProfileModel
import com.norsaria.aman_android.account.profile.model.UpdatePhoneNumber
import com.norsaria.aman_android.account.register.model.RegisterResult
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.splash.SplashActivity
import com.norsaria.aman_android.utils.animateStart
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.loadLocalImage
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.putPref
import com.norsaria.aman_android.utils.revealShow
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.tokenInvalid
import com.norsaria.aman_android.utils.ToastableType
import com.norsaria.aman_android.utils.compressor.ImageCompressTask
import com.orhanobut.hawk.Hawk
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import id.zelory.compressor.Compressor

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_profile.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Request codes 101 and 102 in the companion route results from other screens back into the
 * password and phone flows in onActivityResult.
 */
class ProfileActivity : AppCompatActivity() {
    /**
     * Holds the latest API subscription. Each new call overwrites it, so only the most recent
     * request can be disposed through this field.
     */
    var disposable: Disposable? = null
    /**
     * Filled only by a successful getData. Text listeners and the crop result write straight into
     * it, and updateProfile reads the name and image back from here.
     */
    var user: RegisterResult.Data.User? = null
    lateinit var context: Activity
    /**
     * Stays empty until the e-mail field emits a non-empty change. updateProfile sends this value,
     * not the stored e-mail.
     */
    var emailString: String = ""
    /**
     * Kept as a field, unlike the password dialog's view, because changePhoneNumber closes this
     * dialog later with dialogView!!, so changePhone must have run first.
     */
    var dialogView: View? = null
    private var alertDialog: AlertDialog? = null

    /**
     * One worker thread, so compress tasks run one at a time in submission order. It is shut down
     * in onDestroy.
     */
    private val mExecutorService: ExecutorService = Executors.newFixedThreadPool(1)
    private var imageCompressTask: ImageCompressTask?=null
    /**
     * Created with the activity itself and handed to every ImageCompressTask that
     * updateProfileWithMedia builds.
     */
    private val compressTaskListener = CompressTaskListener(this)
    /**
     * Wraps the base context with LocaleManager's locale before super, so every resource string
     * and layout resolves in the chosen language.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager(base).setLocale(base))

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        context=this
        // No view is filled and no listener is set here. All wiring waits for getData's successful
        // reply, which calls initView.
        getData()
    }

    /**
     * Runs once user is set. It copies the user into the form, then subscribes to text changes, so
     * the first events carry the values set here.
     */
    private fun initView() {
        main_image.loadLocalImage(user?.image)
        fullName.setText(user?.name)

        update_button.setOnClickListener {
            // imageChosen is true only after a successful crop. Only then does the update go
            // through the image compress and upload path.
            if (imageChosen)
            updateProfileWithMedia()
            else
                updateProfile()

        }
        // Social login accounts keep a provider prefix in the stored e-mail
        if (user?.email?.startsWith("FACEBOOK_") == true) {
            email.setText(user?.email?.replace("FACEBOOK_", ""))
            socialMediaPassword.visibility = View.VISIBLE
        } else if (user?.email?.startsWith("TWITTER_") == true) {
            email.setText(user?.email?.replace("TWITTER_", ""))
            socialMediaPassword.visibility = View.VISIBLE
        } else if (user?.email?.startsWith("GOOGLE_") == true) {
            email.setText(user?.email?.replace("GOOGLE_", ""))
            socialMediaPassword.visibility = View.VISIBLE
        } else {
            email.setText(user?.email)
        }

        // Opens the cropper at a 2:2 (square) aspect ratio. Its result comes back in
        // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        image_section.setOnClickListener {
            CropImage.activity()
                .setAspectRatio(2, 2)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this)
        }

        back.setOnClickListener {
            finish()
        }
        // RxBinding's text-change stream starts with the field's current text, so the name set
        // above is echoed back into user once the 10 ms debounce passes.
        var fullNameTextChangeObservable = fullName.textChangeEvents()
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
        fullNameTextChangeObservable.subscribe {
            // Empty text is ignored, so clearing the field keeps the last non-empty name. After
            // typing "Ali" and deleting it all, user.name stays "A".
            if (it.text.isEmpty())
                return@subscribe
            else {
                user?.name = it?.text?.toString() ?: ""
            }

        }
        var emailTextChangeObservable = email.textChangeEvents()
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
        emailTextChangeObservable.subscribe {
            if (it.text.isEmpty())
                return@subscribe
            else {
                emailString = it.text?.toString()?.trim()!!

            }
        }

        changePassword.setOnClickListener(ChangePasswordListener(this))
        changePhoneNumber.setOnClickListener {
            changePhone()
        }

    }




    /**
     * Three cases are told apart by request code. The crop result fills the image, 101 opens the
     * password dialog, and 102 sends the returned "Phone" extra.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Leaves only the crop branch when data is null. A cancelled crop therefore changes
            // nothing and keeps imageChosen as it was.
            data?:return
            val result = CropImage.getActivityResult(data) as CropImage.ActivityResult
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                imageChosen=true
                main_image.loadLocalImage(resultUri.encodedPath, R.drawable.b7)
                // Stores the cropped file's local path in user.image. updateProfileWithMedia later
                // reads this path as the compress source.
                user?.image=resultUri.encodedPath
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                showToast(resources.getString(R.string.someError))
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == ProfileActivity.ChangePasswordCode) {
            changePassword()
        } else if (resultCode == Activity.RESULT_OK && requestCode == ProfileActivity.ChangePhoneNumberCode) {
            changePhoneNumber(data?.extras?.getString("Phone"))
        }


    }

    /**
     * Sends the name held in user with the e-mail rebuilt from emailString. On success it
     * refreshes every local copy of the user and token.
     */
    private fun updateProfile() {
        hideKeyboard()
        showLoading()
        var email = emailString
        if (user?.email?.startsWith("FACEBOOK_") == true)
            email = "FACEBOOK_" + emailString
        else if (user?.email?.startsWith("TWITTER_") == true)
            email = "TWITTER_" + emailString
        else if (user?.email?.startsWith("GOOGLE_") == true)
            email = "GOOGLE_" + emailString
        var profileModel = ProfileModel(user?.name, email)
        disposable = ApiService.create(this).update_account(
            profileModel
        )
            .subscribeOn(Schedulers.io())
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .distinctUntilChanged()
            .subscribe({ result ->
                if (result.message.equals("success")) {
                    // Hawk keeps the token with the scheme prefix: for token abc, Bearer abc.
                    Hawk.put("User", Gson().toJson(result.data?.user))
                    Hawk.put("Token", "Bearer " + result.data?.user?.token)
                    putPref(this, "User", Gson().toJson(result.data?.user))
                    // Fields missing from the reply fall back to user id "1", an empty token, type
                    // "customer" and language "en" before the row is written.
                    DatabaseHelper(context).addUserState(
                        result.data?.user?.user_id ?: "1",
                        "1",
                        result.data?.user?.token ?: "",
                        result.data?.user?.type ?: "customer",
                        "",
                        LocaleManager(context).getLanguage() ?: "en"
                    )
                    showToast(resources.getString(R.string.profileEditSuccessflly), ToastableType.Success)
                    hideKeyboard()
                } else {
                    // Kotlin's String?.equals gives false on a null errors or field, so a reply
                    // without errors falls through to the generic someError toast. The checks run
                    // in order and the first match wins.
                    if (result.errors?.global.equals("token_not_provided")) {
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        DatabaseHelper(this).deleteLocalUser()
                        showToast(resources.getString(R.string.token_not_provided))
                        // Finishing the whole task before starting the splash screen leaves no
                        // profile or earlier screen on the back stack after the session is
                        // cleared.
                        finishAffinity()
                        startActivity(Intent(this, SplashActivity::class.java))
                        this.animateStart()
                    } else if (result.errors?.global.equals("token_expired"))
                        this.logout()
                    else if (result.errors?.global.equals("token_invalid"))
                        this.tokenInvalid()
                    else if (result.errors?.email.equals("email_is_not_valid"))
                        showToast(resources.getString(R.string.email_is_not_valid))
                    else if (result.errors?.email.equals("email_exists"))
                        showToast(resources.getString(R.string.email_already_exists))
                    else if (result.errors?.email.equals("image_size_too_big"))
                        showToast(resources.getString(R.string.image_size_too_big))
                    else {
                        showToast(resources.getString(R.string.someError))
                    }
                }
                // Disposal and hiding the loader run on every reply, success or error, so the
                // loading overlay never stays up after a response arrives.
                disposable?.dispose()
                dissmisLoading()
            }, { e ->
                disposable?.dispose()
                dissmisLoading()
                showToast(resources.getString(R.string.noInternet))
            })
    }

    /**
     * Shows the loader and hands user.image to an ImageCompressTask on the single worker thread.
     * An empty string is passed if the user or image is null.
     */
    private fun updateProfileWithMedia() {
        showLoading()
        imageCompressTask = ImageCompressTask(
            context,
            user?.image?:"",
            compressTaskListener
        )
        mExecutorService.execute(imageCompressTask)
    }
    /**
     * Compresses the image at path to a JPEG within 800 by 800 pixels at quality 75, then wraps
     * the file as a multipart form field called name.
     */
    internal fun getMultipart(path: String, name: String): MultipartBody.Part {
        val actualImage = Compressor(this)
            .setMaxWidth(800)
            .setMaxHeight(800)
            .setQuality(75)
            .setCompressFormat(Bitmap.CompressFormat.JPEG)
            .compressToFile(File(path))
        val reqFile = RequestBody.create(MediaType.parse("image/*"), actualImage)
        // The sent file name is URL-encoded as UTF-8. For example, "my photo.jpg" becomes
        // "my+photo.jpg".
        return MultipartBody.Part.createFormData(
            name,
            URLEncoder.encode(actualImage.name, "utf-8"),
            reqFile
        )
    }

    /**
     * Set only by a successful crop. Nothing here resets it, so later updates keep taking the
     * media path.
     */
    private var imageChosen=false
    /**
     * Fetches the current user from the server. Only a "success" reply stores it and runs
     * initView, so a failed load leaves the form empty and without listeners.
     */
    private fun getData() {
        hideKeyboard()
        showLoading()
        disposable = ApiService.create(this).get_user()
            .subscribeOn(Schedulers.io())
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .distinctUntilChanged()
            .subscribe({ result ->
                if (result.message.equals("success")) {
                    this.user = result.data?.user
                    // Caches the fresh user in Hawk under "User", the same key that updateProfile
                    // and changePhoneNumber rewrite.
                    Hawk.put("User", Gson().toJson(result.data?.user))
                    initView()
                } else {
                    // Handles the same session errors as updateProfile in the same order, except
                    // that the splash restart here plays no start animation.
                    if (result.errors?.global.equals("token_not_provided")) {
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        DatabaseHelper(this).deleteLocalUser()
                        showToast(resources.getString(R.string.token_not_provided))
                        finishAffinity()
                        startActivity(Intent(this, SplashActivity::class.java))
                    } else if (result.errors?.global.equals("token_expired"))
                        this.logout()
                    else if (result.errors?.global.equals("token_invalid"))
                        this.tokenInvalid()
                    else {
                        showToast(resources.getString(R.string.someError))
                    }
                }
                dissmisLoading()
                disposable?.dispose()
            }, { e ->
                dissmisLoading()
                disposable?.dispose()
                showToast(resources.getString(R.string.noInternet))
            })
    }

    /**
     * Builds a non-cancelable, untitled dialog with a transparent background. Opening and closing
     * go through revealShow, anchored on the changePhoneNumber view.
     */
    private fun changePhone() {

        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        dialogView = layoutInflater.inflate(R.layout.dialog_change_phone, null);
        builder.setView(dialogView)
        // Stored in fields so that a later successful changePhoneNumber reply can close this same
        // dialog.
        alertDialog = builder.create()
        alertDialog?.setCancelable(false)
        val window = alertDialog?.window
        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        dialogView?.findViewById<Button>(R.id.confirm)
            ?.setOnClickListener(
                ConfirmPhoneListener(this)
            );
        dialogView?.findViewById<Button>(R.id.cancel)
            ?.setOnClickListener {
                this.revealShow(changePhoneNumber, dialogView!!, false, alertDialog)
            }
        alertDialog?.setOnShowListener {
            this.revealShow(
                changePhoneNumber,
                dialogView!!, true, null
            )
        }
        // Consumes Back by returning true and runs the closing reveal instead of the default
        // dismiss. Other keys return false and keep their default handling.
        alertDialog?.setOnKeyListener({ dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.revealShow(changePhoneNumber, dialogView!!, false, alertDialog)
                true
            } else
                false
        })
        alertDialog?.show()
    }

    /**
     * Set up like changePhone, but the view and dialog stay local and are handed to
     * ConfirmPasswordListener, with changePassword as the reveal anchor.
     */
    private fun changePassword() {
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        val dialogView = layoutInflater.inflate(R.layout.dialog_change_password, null);
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        val window = alertDialog.window
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        // Fills the dialog's number field with the user's phone, or leaves it empty when the user
        // has no phone.
        dialogView.findViewById<EditText>(R.id.number)
            .setText(user?.phone)
        dialogView.findViewById<Button>(R.id.confirm)
            .setOnClickListener(
                ConfirmPasswordListener(this, dialogView, alertDialog)
            );
        dialogView.findViewById<Button>(R.id.skip)
            .setOnClickListener {
                this.revealShow(changePassword, dialogView, false, alertDialog)
            }
        alertDialog.setOnShowListener {
            this.revealShow(
                changePassword,
                dialogView, true, null
            )
        }
        alertDialog.setOnKeyListener({ dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.revealShow(changePassword, dialogView, false, alertDialog)
                true
            } else
                false
        })
        alertDialog.show()
    }

    /**
     * Sends the phone number returned through request code 102. Only a success reply copies it
     * into user and rewrites the preference and Hawk copies.
     */
    private fun changePhoneNumber(phone: String?) {
        hideKeyboard()
        showLoading()
        var updatePhoneNumber = UpdatePhoneNumber(
            phone

        )
        disposable = ApiService.create(this).update_phone_number(
            updatePhoneNumber
        )
            .subscribeOn(Schedulers.io())
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .distinctUntilChanged()
            .subscribe({ result ->
                if (result.message.equals("success")) {
                    user?.phone = phone
                    putPref(this, "User", Gson().toJson(user))
                    Hawk.put("User", Gson().toJson(user))
                    // Closes the phone dialog that changePhone stored. It needs changePhone to
                    // have run in this activity, or dialogView!! throws.
                    this.revealShow(changePhoneNumber, dialogView!!, false, alertDialog)
                    showToast(resources.getString(R.string.phoneNumberChanged), ToastableType.Success)
                } else {
                    // The global account error is checked before the password-confirmation field,
                    // and unmatched errors fall to the generic toast.
                    if (result.errors?.global.equals("account_does_not_exist_call_enter_phone_number_service_first"))
                        showToast(resources.getString(R.string.account_does_not_exist))
                    else if (result.errors?.new_password_confirmation.equals("new_password_did_not_match"))
                        showToast(resources.getString(R.string.passwordMismatch))
                    else if (result.errors?.global.equals("token_expired"))
                        this.logout()
                    else if (result.errors?.global.equals("token_invalid"))
                        this.tokenInvalid()
                    else {
                        showToast(resources.getString(R.string.someError))
                    }
                }
                dissmisLoading()
            }, { e ->
                dissmisLoading()
                showToast(resources.getString(R.string.noInternet))
            })
    }
    /**
     * Requests a code for model. On a "success" reply it runs funResult, so callers put their next
     * step there, and every other reply ends in a toast.
     */
    internal fun sendCodeWithConfirmation(model: ResendCodeModel, funResult: () -> Unit) {
        showLoading()
        disposable = ApiService.create(this).send_code(
            model
        )
            .subscribeOn(Schedulers.io())
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .distinctUntilChanged()
            .subscribe({ result ->
                if (result.message.equals("success")) {
                    funResult()
                } else {
                    // A "phone_already_exists" error under either global or new_phone gives the
                    // same toast. The checks run top to bottom.
                    if (result.errors?.global.equals("phone_already_exists"))
                        showToast(resources.getString(R.string.phone_number_already_exists))
                    else if (result.errors?.global.equals("new_phone_is_required"))
                        showToast(resources.getString(R.string.new_phone_number_is_required))
                    else if (result.errors?.global.equals("you_exceeded_the_allowed_number_of_attempts_try_again_later"))
                        showToast(resources.getString(R.string.you_exceeded_the_allowed_number_of_attempts_try_again_later2))
                    else if (result.errors?.new_phone.equals("phone_already_exists"))
                        showToast(resources.getString(R.string.phone_number_already_exists))
                    else
                        showToast(resources.getString(R.string.someError))
                }
                dissmisLoading()
            }, { e ->
                dissmisLoading()
                showToast(resources.getString(R.string.noInternet))
            })
    }

    /**
     * Shutting down the executor lets a queued or running compress task finish but accepts no new
     * ones after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mExecutorService.shutdown()
    }

    companion object {
        const val ChangePasswordCode = 101
        const val ChangePhoneNumberCode = 102
    }
}
