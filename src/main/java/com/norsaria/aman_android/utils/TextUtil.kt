package com.norsaria.aman_android.utils

import android.content.Context
import android.content.res.Configuration
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import java.util.Locale

/**
 * Runs action when the keyboard's Done key is pressed.
 */
fun EditText.onDone(action: () -> Unit) {
    imeOptions = EditorInfo.IME_ACTION_DONE
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            action()
            true
        } else false
    }
}

/**
 * Arabic-Indic and Eastern Arabic-Indic digits (and the Arabic decimal separator) become ASCII, so
 * "١٢٫٥" reads "12.5".
 */
fun arabicToDecimal(number: String): String {
    val chars = number.toCharArray()
    for (i in chars.indices) {
        chars[i] = when (chars[i]) {
            in '\u0660'..'\u0669' -> '0' + (chars[i] - '\u0660')
            in '\u06F0'..'\u06F9' -> '0' + (chars[i] - '\u06F0')
            '\u066B' -> '.'
            else -> chars[i]
        }
    }
    return String(chars)
}

@JvmName("arabicToDecimalOf")
fun String.arabicToDecimal(): String = arabicToDecimal(this)

/**
 * A string resource in the language lang, whatever the app's current language.
 */
fun getStringInLocale(context: Context, lang: String, resId: Int): String {
    val config = Configuration(context.resources.configuration)
    config.setLocale(Locale(lang))
    return context.createConfigurationContext(config).getString(resId)
}
