package com.norsaria.aman_android.utils

import android.content.Context
import android.content.res.Configuration
import com.orhanobut.hawk.Hawk
import java.util.Locale

/**
 * The app language, kept in plain SharedPreferences under "LANGUAGE_KEY": it is read in
 * attachBaseContext, before Hawk is built. setNewLocale also stores it as Hawk "Lang", the locale
 * header of the auth requests.
 */
class LocaleManager(private val context: Context?) {

    @get:JvmName("languageValue")
    val language: String
        get() = getLanguage()

    fun getLanguage(): String = context?.let { stored(it) } ?: "en"

    /**
     * Wraps the context in the stored language.
     */
    fun setLocale(context: Context): Context {
        val locale = Locale(stored(context) ?: "en")
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    fun setNewLocale(context: Context, language: String): Context {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(LANGUAGE_KEY, language).apply()
        Hawk.put("Lang", language)
        return setLocale(context)
    }

    private fun stored(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(LANGUAGE_KEY, null)

    companion object {
        private const val PREFS = "app_prefs"
        private const val LANGUAGE_KEY = "LANGUAGE_KEY"
    }
}
