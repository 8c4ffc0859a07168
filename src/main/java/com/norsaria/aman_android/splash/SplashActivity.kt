package com.norsaria.aman_android.splash

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.norsaria.aman_android.main.home.MainActivity
import com.norsaria.aman_android.main.language.LanguageChangeActivity
import com.norsaria.aman_android.splash.board.BoardActivity
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.getPref

/**
 * The launcher. It has no layout: it opens the home screen when a signed-in user is stored (pref
 * "User", which MainFragment reads), the language choice when none has been made yet, and the
 * onboarding otherwise, then finishes.
 */
class SplashActivity : AppCompatActivity() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager(base).setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = when {
            getPref("User") != null -> MainActivity::class.java
            getPref("LANGUAGE_KEY") == null -> LanguageChangeActivity::class.java
            else -> BoardActivity::class.java
        }
        startActivity(Intent(this, next))
        finish()
    }
}
