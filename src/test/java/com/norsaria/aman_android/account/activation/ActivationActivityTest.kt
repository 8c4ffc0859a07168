/*
 * Drives the code-entry screen under Robolectric for one phone number. Each test first asks the
 * backend to send a code through the app's own API client, then opens the screen with that phone
 * as the "Phone" extra. Tests read the sent code back from the backend either to pass the check or
 * to miss it on purpose. The enterCode helper fills the boxes one character at a time, in order.
 */
package com.norsaria.aman_android.account.activation

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norsaria.aman_android.AppTest
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.login.model.LoginModel
import com.norsaria.aman_android.account.register.RegisterActivity
import com.norsaria.aman_android.api.ApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Types [code] into the four boxes; the last one submits it. */
fun ActivationActivity.enterCode(code: String) = listOf(R.id.code1, R.id.code2, R.id.code3, R.id.code4)
    .forEachIndexed { i, box -> findViewById<TextView>(box).setText(code.substring(i, i + 1)) }

class ActivationActivityTest : AppTest() {
    private val phone = "(+966)501234567"

    private fun codeScreen(): ActivationActivity {
        // Blocking on the first emission puts the code on record before the screen opens.
        ApiService.create(app).enter_phone_number(LoginModel(phone)).blockingFirst()
        return start(ActivationActivity::class.java, Intent().putExtra("Phone", phone))
    }

    @Test
    fun rightCodeOpensRegister() {
        codeScreen().enterCode(backend.codeFor(phone)!!)
        assertEquals(phone, waitForStart(RegisterActivity::class.java).getStringExtra("Phone"))
        assertEquals("account_verification", backend.requests.last()["confirmation_type"])
    }

    @Test
    fun emptyOrWrongCodeGiveTheirToasts() {
        val screen = codeScreen()
        screen.click(R.id.loginOrRegister)
        waitForToast(R.string.invalidCode)
        // Picks whichever of two fixed codes is not the real one, so the check always fails. If
        // the real code is 1111 the test types 2222; otherwise it types 1111.
        screen.enterCode(if (backend.codeFor(phone) == "1111") "2222" else "1111")
        waitForToast(R.string.code_is_not_correct)
    }

    @Test
    fun sendAgainWorksOnceTheTimerEnds() {
        val screen = codeScreen()
        val sendAgain = screen.findViewById<TextView>(R.id.send_again)
        val grey = ContextCompat.getColor(app, R.color.colorMainGrey)
        assertFalse(sendAgain.isClickable)
        assertEquals(grey, sendAgain.currentTextColor)
        // Advancing the paused main looper by 61 s runs the resend countdown out without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(sendAgain.isClickable)

        sendAgain.performClick()
        waitForToast(R.string.resendCodeSuccessfully)
        // Two sends are on record: the one from codeScreen and this resend. After the resend the
        // button goes back to its locked, grey state.
        assertEquals(2, backend.outbox.size)
        assertFalse(sendAgain.isClickable)
        assertEquals(grey, sendAgain.currentTextColor)
        // The code is read after the resend, and it must still open registration.
        screen.enterCode(backend.codeFor(phone)!!)
        waitForStart(RegisterActivity::class.java)
    }
}
