/*
 * Tests the registration screen for a phone that passed the code step, by form, by Google and by
 * Facebook. Top-level helpers answer the outside activities the screen starts. answerPicker writes
 * a small PNG to the cache and returns its file URI. answerGoogle builds a sign-in account from
 * JSON and returns it as the result. answerFacebook reaches into the callback manager by
 * reflection to report a login success. The social and profile tests import these helpers. Form
 * cases check the stored fields; social cases check that the email and password get the GOOGLE_
 * prefix.
 */
package com.norsaria.aman_android.account.register

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookSdk
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.norsaria.aman_android.AppTest
import com.norsaria.aman_android.R
import com.norsaria.aman_android.main.home.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Answers the system picker intent the image picker or cropper stand-in started with a small image file. */
fun Activity.answerPicker() {
    // The bitmap is compressed at full quality into the app cache, so the screen gets a real,
    // non-empty file to read and upload.
    val file = File(cacheDir, "photo.png")
    file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val request = shadowOf(this).nextStartedActivityForResult
    // Only a content-picker intent is answered; any other intent fails here before a result is
    // sent.
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Answers the Google sign-in the screen started (request 500) as Google's sign-in activity does. */
fun Activity.answerGoogle(id: String, email: String) {
    // The JSON carries the given id and email. The photo URL ends in the id, which the Google
    // registration test expects as the stored image.
    val account = GoogleSignInAccount.zaa("""{"id":"$id","email":"$email","displayName":"Ali","photoUrl":"http://photos.example/$id.png",
        "expirationTime":"0","grantedScopes":[],"obfuscatedIdentifier":"$id"}""")
    val request = shadowOf(this).nextStartedActivityForResult
    assertEquals(500, request.requestCode)
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
}

/** Answers the Facebook login the screen started as a success; the Graph request for the profile then fails here. */
@Suppress("UNCHECKED_CAST")
fun answerFacebook(callbackManager: CallbackManager?) {
    // Reads the private callbacks map of the callback manager. Exactly one callback must be
    // registered, or single() throws.
    val registered = (CallbackManagerImpl::class.java.getDeclaredField("callbacks").apply { isAccessible = true }
        .get(callbackManager) as Map<*, *>).values.single()!!
    // The registered handler holds the screen's FacebookCallback in a captured field named
    // val$callback. It is read out so that onSuccess can be called directly.
    val callback = registered.javaClass.getDeclaredField("val\$callback").apply { isAccessible = true }.get(registered) as FacebookCallback<LoginResult>
    // The token uses t1 as its value, the SDK's application id and f1 as its user id; every other
    // field is null. Granted and denied permissions are empty.
    callback.onSuccess(LoginResult(AccessToken("t1", FacebookSdk.getApplicationId(), "f1", null, null, null, null, null, null, null), setOf(), setOf()))
}

class RegisterActivityTest : AppTest() {
    private val phone = "(+966)501234567"

    // What the manifest's FacebookInitProvider does at start-up; Robolectric runs no providers.
    @Before
    fun initFacebook() = FacebookSdk.sdkInitialize(app)

    private fun registerScreen() = start(RegisterActivity::class.java, Intent().putExtra("Phone", phone))

    /**
     * fill always ends by pressing register, and confirm defaults to the password, so a single
     * call submits a matching form.
     */
    private fun RegisterActivity.fill(name: String, email: String, password: String, confirm: String = password) {
        type(R.id.name, name)
        type(R.id.email, email)
        type(R.id.password, password)
        type(R.id.confirmPassword, confirm)
        click(R.id.register)
    }

    @Test
    fun filledFormRegistersAndOpensHome() {
        registerScreen().fill("Sara", "sara@example.com", "secret1")
        waitForStart(MainActivity::class.java)
        val user = backend.users.values.single()
        // A form registration is stored with the type NORMAL and no image.
        assertEquals(listOf("Sara", "sara@example.com", "secret1", "NORMAL"), listOf(user.name, user.email, user.password, user.registrationType))
        assertEquals(null, user.extra["image"])
        assertSignedIn(phone)
    }

    @Test
    fun pickedPhotoIsUploadedWithTheForm() {
        val screen = registerScreen()
        screen.click(R.id.image_change)
        screen.answerPicker()
        screen.fill("Sara", "sara@example.com", "secret1")
        waitForStart(MainActivity::class.java)
        assertTrue(backend.requests.first { it.path.endsWith("create_new_user") }.files["image"]!!.bytes.isNotEmpty())
        assertTrue(backend.users.values.single().extra["image"]!!.contains("/uploads/"))
    }

    @Test
    fun formChecksAndServerErrorsGiveTheirToasts() {
        val screen = registerScreen()
        // The first four submissions are caught on the device: empty fields, a mismatch, a
        // 100-character name and an empty name. The request count of 0 proves that nothing reached
        // the backend.
        screen.click(R.id.register)
        waitForToast(R.string.allFieldsIsRequired)
        screen.fill("Sara", "sara@example.com", "secret1", "secret2")
        waitForToast(R.string.passwordMismatch)
        screen.fill("S".repeat(100), "sara@example.com", "secret1")
        waitForToast(R.string.nameMaxLength)
        screen.fill("", "sara@example.com", "secret1")
        waitForToast(R.string.allFieldsIsRequired)
        assertEquals(0, backend.requests.size)

        screen.fill("Sara", "sara", "secret1")
        waitForToast(R.string.email_is_not_valid)
        // Each conflicting user is added just before its case, so the earlier cases see no
        // conflict. First an email held by another phone's user, then a user already on this
        // phone.
        backend.addUser("(+966)509999999", email = "sara@example.com")
        screen.fill("Sara", "sara@example.com", "secret1")
        waitForToast(R.string.email_already_exists)
        backend.addUser(phone)
        screen.fill("Sara", "sara2@example.com", "secret1")
        waitForToast(R.string.phone_number_already_exists)
    }

    @Test
    fun googleAccountRegistersAndOpensHome() {
        val screen = registerScreen()
        screen.click(R.id.google)
        screen.answerGoogle("g1", "ali@example.com")
        waitForStart(MainActivity::class.java)
        val user = backend.users.values.single()
        // The Google path takes the name and photo from the account, prefixes the email and
        // password with GOOGLE_, and stores the photo URL as the image.
        assertEquals(listOf("Ali", "GOOGLE_ali@example.com", "GOOGLE_g1", "GOOGLE", "http://photos.example/g1.png"),
            listOf(user.name, user.email, user.password, user.registrationType, user.extra["image"]))
        assertSignedIn(phone)
    }

    @Test
    fun googleAccountWithoutEmailAsksForOne() {
        val screen = registerScreen()
        screen.click(R.id.google)
        screen.answerGoogle("g1", "")
        // Running pending work shows the email dialog. It is picked by its complete button, since
        // it may not be the only dialog shown.
        idle()
        val dialog = ShadowDialog.getShownDialogs().single { it.findViewById<Button>(R.id.complete) != null }
        dialog.findViewById<EditText>(R.id.email).setText("typed@example.com")
        dialog.findViewById<Button>(R.id.complete).performClick()
        waitForStart(MainActivity::class.java)
        // The typed email gets the same GOOGLE_ prefix as an email taken from the account.
        assertEquals("GOOGLE_typed@example.com", backend.users.values.single().email)
    }

    @Test
    fun facebookProfileErrorEndsTheLoadingWithAMessage() {
        val screen = registerScreen()
        screen.click(R.id.facebook)
        answerFacebook(screen.callbackManager)
        waitForToast(R.string.someError)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
