package com.norsaria.aman_android.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Plain SharedPreferences, usable before Hawk is built (LocaleManager reads them in
 * attachBaseContext).
 */
private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

/**
 * A null value removes the key.
 */
fun putPref(context: Context, key: String, value: String?) {
    if (value == null) prefs(context).edit().remove(key).apply()
    else prefs(context).edit().putString(key, value).apply()
}

@JvmName("putPrefOn")
fun Context.putPref(key: String, value: String?) {
    putPref(this, key, value)
}

fun getPref(context: Context, key: String): String? = prefs(context).getString(key, null)

@JvmName("getPrefOn")
fun Context.getPref(key: String): String? = getPref(this, key)
