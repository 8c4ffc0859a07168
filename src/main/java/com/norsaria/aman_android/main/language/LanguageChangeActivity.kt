/*
 * Lets the user pick Arabic or English and applies the choice. Each launch wraps the context in
 * the saved locale; init dims the unselected option and keeps the pick in a local variable that
 * the confirm button reads. Confirming applies and stores the language, updates the local user's
 * record, then restarts at BoardActivity.
 */
package com.norsaria.aman_android.main.language

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.norsaria.aman_android.R
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.splash.board.BoardActivity
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.putPref

class LanguageChangeActivity : AppCompatActivity() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager(base).setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_change)
        init()
    }

    private fun init() {
        var lang = LocaleManager(this).getLanguage()
        // Any language code starting with "ar", in any case, counts as Arabic; null or anything
        // else falls back to English.
        if (lang?.startsWith("ar", true) == true) {
            findViewById<LinearLayout>(R.id.english_layout).alpha = 0.4f
            lang = "ar"
        } else {
            findViewById<LinearLayout>(R.id.arabic_layout).alpha = 0.4f
            lang = "en"
        }

        findViewById<LinearLayout>(R.id.english_layout).setOnClickListener {
            findViewById<LinearLayout>(R.id.arabic_layout).alpha = 0.4f
            findViewById<LinearLayout>(R.id.english_layout).alpha = 1f
            lang = "en"
        }
        findViewById<LinearLayout>(R.id.arabic_layout).setOnClickListener {
            findViewById<LinearLayout>(R.id.arabic_layout).alpha = 1f
            findViewById<LinearLayout>(R.id.english_layout).alpha = 0.4f
            lang = "ar"
        }

        findViewById<CardView>(R.id.change_language).setOnClickListener {
            // The context returned here, not this activity, builds the restart intent.
            val context = LocaleManager(this).setNewLocale(this, lang ?: "ar")
            putPref(this, "LANGUAGE_KEY", lang)
            // Pushes are worded in the local user's language.
            DatabaseHelper.getHelper(this).localUser?.let { DatabaseHelper.getHelper(this).updateUserLang(it.id, lang ?: "ar") }
            val intent = Intent(context, BoardActivity::class.java)
            startActivity(intent)
            // This finishes the current activity and those below it sharing its affinity, so no
            // screen built under the old locale stays on the back stack.
            finishAffinity()
        }
    }
}
