/*
 * Exercises the signed-in profile screen. The tests cover loading and saving name and email, a
 * photo upload, changing the phone or password after a confirmation code, and the token replies
 * that end the session. Each test signs in first. Where a test needs the data, it waits until the
 * full-name field has text, because the user is fetched after the screen starts. confirmCode
 * bridges the profile and the code screen: it takes the recorded start request, runs
 * ActivationActivity with the code the backend sent, and feeds that activity's result back. The
 * change flows need that result before their next step.
 */
package com.norsaria.aman_android.account.profile

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.norsaria.aman_android.AccountActivity
import com.norsaria.aman_android.AppTest
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.activation.ActivationActivity
import com.norsaria.aman_android.account.activation.enterCode
import com.norsaria.aman_android.account.register.answerPicker
import com.norsaria.aman_android.splash.SplashActivity
import com.norsaria.aman_android.utils.getPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ProfileActivityTest : AppTest() {
    private val phone = "(+966)501234567"

    private fun profile(): ProfileActivity {
        signIn(phone)
        return start(ProfileActivity::class.java).also { p -> waitFor("the profile") { p.text(R.id.fullName).isNotEmpty() } }
    }

    /** Runs the code screen the profile started for [code] with the code sent to [to], and hands its result back. */
    private fun ProfileActivity.confirmCode(code: Int, to: String) {
        // The code screen is started only after the tap is handled, so the test polls with peek,
        // which leaves the request in place for the next line.
        waitFor("the code screen") { shadowOf(this).peekNextStartedActivityForResult() != null }
        val request = shadowOf(this).nextStartedActivityForResult
        // The request code tells which flow asked for the code, so a mix-up between the phone and
        // password changes fails here.
        assertEquals(code, request.requestCode)
        val activation = start(ActivationActivity::class.java, request.intent)
        activation.enterCode(backend.codeFor(to)!!)
        waitFor("the code check") { activation.isFinishing }
        // Passes on whatever result and data the code screen set, rather than forcing RESULT_OK.
        shadowOf(this).receiveResult(request.intent, shadowOf(activation).resultCode, shadowOf(activation).resultIntent)
    }

    @Test
    fun profileLoadsAndSavesNameAndEmail() {
        val screen = profile()
        assertEquals("Sara", screen.text(R.id.fullName))
        assertEquals("sara@example.com", screen.text(R.id.email))
        // For this signed-in user the social-media password field stays hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.socialMediaPassword).visibility)
        screen.type(R.id.fullName, "Sara Ali")
        screen.type(R.id.email, "sara.ali@example.com")
        // The screen copies typed text into emailString and user.name. The save waits until both
        // hold the new values, so the old ones are not sent.
        waitFor("the typed values") { screen.emailString == "sara.ali@example.com" && screen.user?.name == "Sara Ali" }
        screen.click(R.id.update_button)
        waitForToast(R.string.profileEditSuccessflly)
        val user = backend.users.values.single()
        assertEquals(listOf("Sara Ali", "sara.ali@example.com"), listOf(user.name, user.email))
        assertSignedIn(phone)
    }

    @Test
    fun socialAccountKeepsOnePrefixWhenSavedTwice() {
        signIn(phone)
        // The stored email gets the GOOGLE_ prefix, and the screen shows it without the prefix.
        // After two saves the stored email must still have exactly one prefix.
        backend.users.values.single().email = "GOOGLE_sara@example.com"
        val screen = start(ProfileActivity::class.java)
        waitFor("the email") { screen.emailString == "sara@example.com" }
        repeat(2) {
            // Clearing the toast record makes the second wait need a fresh toast, not the one left
            // from the first save.
            ShadowToast.reset()
            screen.click(R.id.update_button)
            waitForToast(R.string.profileEditSuccessflly)
        }
        assertEquals("GOOGLE_sara@example.com", backend.users.values.single().email)
    }

    @Test
    fun croppedPhotoIsCompressedAndUploaded() {
        val screen = profile()
        screen.click(R.id.image_section)
        // answerPicker returns a 40 by 30 PNG. The saved image must come back as an uploads path,
        // and the update request must carry non-empty image bytes.
        screen.answerPicker()
        screen.click(R.id.update_button)
        waitForToast(R.string.profileEditSuccessflly)
        assertTrue(backend.users.values.single().extra["image"]!!.contains("/uploads/"))
        assertTrue(backend.requests.last { it.path.endsWith("update_account_short") }.files["image"]!!.bytes.isNotEmpty())
    }

    @Test
    fun phoneIsChangedAfterTheCodeSentToIt() {
        val screen = profile()
        screen.click(R.id.changePhoneNumber)
        val dialog = ShadowDialog.getLatestDialog()
        // 5099 is rejected with the invalid-phone toast. The nine digits 509876543 are accepted,
        // and the code is sent to the full form (+966)509876543.
        dialog.findViewById<EditText>(R.id.editTextPhone).setText("5099")
        dialog.findViewById<Button>(R.id.confirm).performClick()
        waitForToast(R.string.invalidPhone)
        dialog.findViewById<EditText>(R.id.editTextPhone).setText("509876543")
        dialog.findViewById<Button>(R.id.confirm).performClick()
        screen.confirmCode(ProfileActivity.ChangePhoneNumberCode, "(+966)509876543")
        waitForToast(R.string.phoneNumberChanged)
        // The digits of (+966)509876543 are 966509876543; dropping the 966 prefix leaves
        // 509876543.
        assertEquals("509876543", backend.users.values.single().phone.filter { it.isDigit() }.removePrefix("966"))
        // The session is checked against the newly stored phone, so the saved sign-in must have
        // changed with it.
        assertSignedIn(backend.users.values.single().phone)
    }

    @Test
    fun passwordIsChangedAfterTheCode() {
        val screen = profile()
        screen.click(R.id.changePassword)
        // For a password change the code goes to the current phone.
        screen.confirmCode(ProfileActivity.ChangePasswordCode, phone)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.newPassword).setText("newpass1")
        dialog.findViewById<EditText>(R.id.newPasswordConfirmation).setText("newpass1")
        dialog.findViewById<Button>(R.id.confirm).performClick()
        waitForToast(R.string.passwordChanged)
        assertEquals("newpass1", backend.users.values.single().password)
        assertSignedIn(phone)
    }

    @Test
    fun tokenRepliesEndTheSession() {
        // Each reply runs on a reset backend with a new sign-in. token_invalid toasts and goes to
        // AccountActivity. token_not_provided toasts and goes to SplashActivity. token_expired
        // shows no toast and goes to AccountActivity.
        for ((code, toast, next) in listOf(Triple("token_invalid", R.string.token_invalid, AccountActivity::class.java),
                Triple("token_not_provided", R.string.token_not_provided, SplashActivity::class.java),
                Triple("token_expired", null, AccountActivity::class.java))) {
            backend.reset()
            signIn(phone)
            backend.failNext("auth/get_user", "global" to code)
            val screen = start(ProfileActivity::class.java)
            toast?.let { waitForToast(it) }
            waitForStart(next)
            assertTrue(screen.isFinishing)
            // Both stored preferences must be cleared, whichever reply came.
            assertNull(getPref(app, "User"))
            assertNull(getPref(app, "Token"))
        }
        // Asserted only once, after all three replies have run.
        assertTrue(backend.requests.any { it.path == "/api/auth/logout" })
    }
}
