/*
 * Drives the phone entry screen under Robolectric against the backend. Each number is sent with
 * the "(+966)" prefix, and the server's reply chooses the next screen: activation, password or
 * social login. Empty or short numbers only raise toasts and send no request. Server error codes
 * become toasts, or the activation screen for an unverified account.
 */
package com.norsaria.aman_android

import com.norsaria.aman_android.account.activation.ActivationActivity
import com.norsaria.aman_android.account.auth.LoginPasswordActivity
import com.norsaria.aman_android.account.login.social.LoginBySocialActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountActivityTest : AppTest() {

    /**
     * Digits are typed without the prefix, which the screen adds.
     */
    private fun AccountActivity.enter(phone: String) {
        type(R.id.phone, phone)
        click(R.id.login)
    }

    @Test
    fun phoneEntryOpensTheScreenTheReplyNames() {
        val screen = start(AccountActivity::class.java)
        screen.enter("501234567")
        assertEquals("(+966)501234567", waitForStart(ActivationActivity::class.java).getStringExtra("Phone"))
        assertEquals("(+966)501234567", backend.requests.last()["phone"])
        // Asked again before the code was checked: the code screen again.
        screen.enter("501234567")
        waitForStart(ActivationActivity::class.java)

        backend.addUser("(+966)502222222", "secret1")
        screen.enter("502222222")
        assertEquals("(+966)502222222", waitForStart(LoginPasswordActivity::class.java).getStringExtra("Phone"))

        // A user registered with GOOGLE is sent to the social login screen, with the type passed
        // as SocialType.
        backend.addUser("(+966)503333333", "GOOGLE_g1", registrationType = "GOOGLE")
        screen.enter("503333333")
        val social = waitForStart(LoginBySocialActivity::class.java)
        assertEquals("(+966)503333333", social.getStringExtra("Phone"))
        assertEquals("GOOGLE", social.getStringExtra("SocialType"))
    }

    @Test
    fun emptyOrShortPhoneAndServerErrorsGiveTheirToasts() {
        val screen = start(AccountActivity::class.java)
        screen.click(R.id.login)
        waitForToast(R.string.phone_is_require)
        screen.enter("50123")
        waitForToast(R.string.invalidPhone)
        // Zero requests shows that both checks run before any network call.
        assertEquals(0, backend.requests.size)

        // failNext makes only the next call to that path fail, with the given field and code.
        backend.failNext("auth/enter_phone_number", "global" to "account_is_blocked_by_admin_please_try_again_later")
        screen.enter("501234567")
        waitForToast(R.string.account_is_blocked_by_admin_please_try_again_later)
        backend.failNext("auth/enter_phone_number", "phone" to "phone_is_required")
        // A click reuses the number still in the field.
        screen.click(R.id.login)
        waitForToast(R.string.phone_number_is_required)
        backend.failNext("auth/enter_phone_number", "global" to "account_not_verified_go_to_submit_code_view")
        screen.click(R.id.login)
        waitForStart(ActivationActivity::class.java)
    }
}
