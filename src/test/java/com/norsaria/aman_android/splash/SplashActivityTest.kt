/*
 * Checks where SplashActivity sends the user from stored state: with nothing saved, to
 * LanguageChangeActivity; with LANGUAGE_KEY set, to BoardActivity; with a signed-in session, to
 * MainActivity.
 */
package com.norsaria.aman_android.splash

import com.norsaria.aman_android.AppTest
import com.norsaria.aman_android.main.home.MainActivity
import com.norsaria.aman_android.main.home.MainFragment
import com.norsaria.aman_android.main.language.LanguageChangeActivity
import com.norsaria.aman_android.splash.board.BoardActivity
import com.norsaria.aman_android.utils.putPref
import org.junit.Assert.assertTrue
import org.junit.Test

class SplashActivityTest : AppTest() {
    @Test
    fun freshInstallAsksForTheLanguage() {
        start(SplashActivity::class.java)
        waitForStart(LanguageChangeActivity::class.java)
    }

    @Test
    fun chosenLanguageLeadsToOnboarding() {
        putPref(app, "LANGUAGE_KEY", "en")
        start(SplashActivity::class.java)
        waitForStart(BoardActivity::class.java)
    }

    @Test
    fun storedSessionOpensHomeWithMainFragment() {
        signIn()
        start(SplashActivity::class.java)
        // The intent that splash fired is started for real, so that home's single fragment can be
        // checked.
        val main = start(MainActivity::class.java, waitForStart(MainActivity::class.java))
        assertTrue(main.supportFragmentManager.fragments.single() is MainFragment)
    }
}
