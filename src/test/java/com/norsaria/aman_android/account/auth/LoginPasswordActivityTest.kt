/*
 * Checks the password sign-in screen for one phone number. A correct password opens home and
 * leaves the user signed in, and each failure path shows its own toast. The forgot-password route
 * goes through the code screen and then a new-password dialog. The logIn helper types into the
 * password field and presses login, so one screen can be retried several times in one test while
 * the backend changes between tries.
 */
package com.norsaria.aman_android.account.auth

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.norsaria.aman_android.AppTest
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.activation.ActivationActivity
import com.norsaria.aman_android.account.activation.enterCode
import com.norsaria.aman_android.main.home.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class LoginPasswordActivityTest : AppTest() {
    private val phone = "(+966)501234567"

    private fun loginScreen() = start(LoginPasswordActivity::class.java, Intent().putExtra("Phone", phone))

    private fun LoginPasswordActivity.logIn(password: String) {
        type(R.id.password, password)
        click(R.id.login)
    }

    @Test
    fun rightPasswordOpensHome() {
        backend.addUser(phone, "secret1")
        // The spaces around the password are typed on purpose; the login must still succeed
        // against the stored secret1.
        loginScreen().logIn("  secret1 ")
        waitForStart(MainActivity::class.java)
        assertSignedIn(phone)
    }

    @Test
    fun screenRecreatedAfterRotationStillLogsIn() {
        backend.addUser(phone, "secret1")
        // setup() brings the activity to resumed and recreate() rebuilds it as a rotation would.
        // The login must then work from the recreated instance and its extras.
        val screen = Robolectric.buildActivity(LoginPasswordActivity::class.java, Intent(app, LoginPasswordActivity::class.java).putExtra("Phone", phone))
            .setup().recreate().get()
        screen.logIn("secret1")
        waitForStart(MainActivity::class.java)
        assertSignedIn(phone)
    }

    @Test
    fun emptyOrWrongPasswordAndProviderAccountGiveTheirToasts() {
        // These steps share one screen and depend on the backend state set before each. First
        // there is no user, then a provider account with the same password, then one forced error
        // reply for auth/login.
        val screen = loginScreen()
        screen.click(R.id.login)
        waitForToast(R.string.passwordIsReq)
        screen.logIn("secret1")
        waitForToast(R.string.account_does_not_exist)
        backend.addUser(phone, "secret1", type = "provider")
        screen.logIn("wrong")
        waitForToast(R.string.password_is_not_correct)
        screen.logIn("secret1")
        waitForToast(R.string.your_account_is_provider_not_customer_you_have_to_use_Provider_App)
        // failNext makes the next auth/login reply carry this global error code, which the screen
        // turns into its own toast.
        backend.failNext("auth/login", "global" to "account_pending_approval")
        screen.logIn("secret1")
        waitForToast(R.string.account_pending_approval)
    }

    @Test
    fun forgottenPasswordIsResetThroughTheCode() {
        backend.addUser(phone, "secret1")
        loginScreen().click(R.id.forget)
        // The forget click only records the start of the code screen, because Robolectric does not
        // launch the next activity itself. Its intent is taken here to open ActivationActivity.
        val activation = start(ActivationActivity::class.java, waitForStart(ActivationActivity::class.java))
        // The code is tagged for a password reset, unlike the account_verification type the plain
        // code screen sends.
        assertEquals("password_reset", backend.outbox.last().confirmationType)
        activation.enterCode(backend.codeFor(phone)!!)
        // The dialog shows up only after the code check finishes, so the test polls for a latest
        // dialog that has the new-password field.
        waitFor("the new password dialog") { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.newPassword) != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(phone, dialog.findViewById<EditText>(R.id.number).text.toString())
        dialog.findViewById<Button>(R.id.confirm).performClick()
        // The dialog's checks are met in order: empty fields, then a mismatched confirmation, then
        // matching passwords that are saved and sign the user in.
        waitForToast(R.string.allFieldsIsRequired)
        dialog.findViewById<EditText>(R.id.newPassword).setText("newpass1")
        dialog.findViewById<EditText>(R.id.newPasswordConfirmation).setText("newpass2")
        dialog.findViewById<Button>(R.id.confirm).performClick()
        waitForToast(R.string.passwordMismatch)
        dialog.findViewById<EditText>(R.id.newPasswordConfirmation).setText("newpass1")
        dialog.findViewById<Button>(R.id.confirm).performClick()
        waitForToast(R.string.passwordChanged)
        waitForStart(MainActivity::class.java)
        assertEquals("newpass1", backend.users.values.single().password)
        assertSignedIn(phone)
    }
}
