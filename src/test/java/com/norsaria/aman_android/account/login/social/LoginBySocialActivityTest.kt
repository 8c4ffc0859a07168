/*
 * Covers the screen shown when a phone already belongs to a social-media account, here a Google
 * one. Its stored password is the Google id with a GOOGLE_ prefix. Tests answer the Google sign-in
 * by hand with the register test's helper. The same id logs in, and a different id is refused. A
 * different id is accepted only after the user passes the code screen and its result is handed
 * back. A Facebook case checks that a failing profile request ends the loading with an error
 * toast.
 */
package com.norsaria.aman_android.account.login.social

import android.app.Activity
import android.content.Intent
import android.view.View
import com.facebook.FacebookSdk
import com.norsaria.aman_android.AppTest
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.activation.ActivationActivity
import com.norsaria.aman_android.account.activation.enterCode
import com.norsaria.aman_android.account.register.answerFacebook
import com.norsaria.aman_android.account.register.answerGoogle
import com.norsaria.aman_android.main.home.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LoginBySocialActivityTest : AppTest() {
    private val phone = "(+966)501234567"

    // What the manifest's FacebookInitProvider does at start-up; Robolectric runs no providers.
    @Before
    fun initFacebook() = FacebookSdk.sdkInitialize(app)

    private fun socialScreen(): LoginBySocialActivity {
        // The stored user mirrors a Google registration: its password and email carry the GOOGLE_
        // prefix. The sign-in answer passes the bare id and address.
        backend.addUser(phone, "GOOGLE_g1", name = "Ali", email = "GOOGLE_ali@example.com", registrationType = "GOOGLE")
        return start(LoginBySocialActivity::class.java, Intent().putExtra("Phone", phone).putExtra("SocialType", "GOOGLE"))
    }

    private fun LoginBySocialActivity.signInWithGoogle(id: String) {
        click(R.id.google)
        answerGoogle(id, "ali@example.com")
    }

    @Test
    fun sameGoogleAccountLogsIn() {
        val screen = socialScreen()
        // The expected text is built from the same resources: the first message part, a space, the
        // provider name, a period, then the second part.
        assertEquals(app.getString(R.string.socialLoggedMsg1) + " " + app.getString(R.string.google) + "." + app.getString(R.string.socialLoggedMsg2),
            screen.text(R.id.socialMessage))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.google).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.facebook).visibility)
        screen.signInWithGoogle("g1")
        waitForStart(MainActivity::class.java)
        assertSignedIn(phone)
    }

    @Test
    fun otherGoogleAccountIsRefused() {
        // g2 differs from the stored GOOGLE_g1, so the login is refused with a toast.
        socialScreen().signInWithGoogle("g2")
        waitForToast(R.string.social_account_is_different)
    }

    @Test
    fun otherGoogleAccountIsLinkedAfterTheCode() {
        val screen = socialScreen()
        screen.click(R.id.updateAccount)
        // The update button starts the code screen for a result. Peeking waits without consuming,
        // and the next line takes the request once it exists.
        waitFor("the code screen") { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(LoginBySocialActivity.UpdateSocialAccountCode, request.requestCode)
        // The code screen is opened from the recorded intent, so it gets the same extras the
        // social screen put in.
        val activation = start(ActivationActivity::class.java, request.intent)
        activation.enterCode(backend.codeFor(phone)!!)
        waitFor("the code check") { activation.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activation).resultCode)
        // The code screen's result is fed back by hand, because Robolectric does not pass results
        // between the two activities. Once it arrives, both sign-in buttons show and the message
        // and update button hide.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activation).resultIntent)
        listOf(R.id.socialMessage to View.GONE, R.id.updateAccount to View.GONE, R.id.google to View.VISIBLE, R.id.facebook to View.VISIBLE)
            .forEach { (id, visibility) -> assertEquals(visibility, screen.findViewById<View>(id).visibility) }

        screen.signInWithGoogle("g2")
        waitForStart(MainActivity::class.java)
        val user = backend.users.values.single()
        // Linking replaced the stored password with the new id, still prefixed, while the email
        // stays as it was.
        assertEquals(listOf("GOOGLE_g2", "GOOGLE_ali@example.com"), listOf(user.password, user.email))
        assertSignedIn(phone)
    }

    @Test
    fun facebookProfileErrorEndsTheLoadingWithAMessage() {
        val screen = socialScreen()
        screen.click(R.id.facebook)
        answerFacebook(screen.callbackManager)
        waitForToast(R.string.someError)
        // The latest dialog is the one the Facebook click opened; after the error it must no
        // longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
