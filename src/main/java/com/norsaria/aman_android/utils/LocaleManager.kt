package com.norsaria.aman_android.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The app language, kept in the plain preferences under "LANGUAGE_KEY" (also written by
 * LanguageChangeActivity through putPref). It is read in attachBaseContext, before Hawk is built.
 */
class LocaleManager(private val context: Context?) {

    @get:JvmName("languageValue")
    val language: String
        get() = getLanguage()

    fun getLanguage(): String = context?.let { getPref(it, LANGUAGE_KEY) } ?: "en"

    /**
     * Wraps the context in the stored language.
     */
    fun setLocale(context: Context): Context {
        val locale = Locale(getPref(context, LANGUAGE_KEY) ?: "en")
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    fun setNewLocale(context: Context, language: String): Context {
        putPref(context, LANGUAGE_KEY, language)
        return setLocale(context)
    }

    companion object {
        private const val LANGUAGE_KEY = "LANGUAGE_KEY"
    }
}
