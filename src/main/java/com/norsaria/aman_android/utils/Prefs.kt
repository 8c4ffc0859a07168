package com.norsaria.aman_android.utils

import android.content.Context
import com.orhanobut.hawk.Hawk

/**
 * Kept where Hawk keeps its values, so pref "User" and "Token" are Hawk "User" and "Token" (the
 * token that ApiService sends). A null value removes the key.
 */
fun putPref(context: Context, key: String, value: String?) {
    Hawk.put(key, value)
}

@JvmName("putPrefOn")
fun Context.putPref(key: String, value: String?) {
    putPref(this, key, value)
}

fun getPref(context: Context, key: String): String? = Hawk.get(key)

@JvmName("getPrefOn")
fun Context.getPref(key: String): String? = getPref(this, key)
