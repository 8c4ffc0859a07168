package com.norsaria.aman_android.main.language

import com.norsaria.aman_android.AccountActivity
import com.norsaria.aman_android.AppTest
import com.norsaria.aman_android.R
import com.norsaria.aman_android.splash.SplashActivity
import com.norsaria.aman_android.splash.board.BoardActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class LanguageChangeActivityTest : AppTest() {

    @Test
    fun arabicIsUsedByEveryScreenAndRequest() {
        val screen = start(LanguageChangeActivity::class.java)
        screen.click(R.id.arabic_layout)
        screen.click(R.id.change_language)
        waitForStart(BoardActivity::class.java)

        val account = start(AccountActivity::class.java)
        account.click(R.id.login)
        assertEquals("أدخل رقم الجوال", toast())
        account.type(R.id.phone, "501234567")
        account.click(R.id.login)
        waitFor("the request") { backend.requests.isNotEmpty() }
        assertEquals("ar", backend.requests.single().header("locale"))
        // Next launch: the language is chosen, so onboarding.
        start(SplashActivity::class.java)
        waitForStart(BoardActivity::class.java)
    }
}
