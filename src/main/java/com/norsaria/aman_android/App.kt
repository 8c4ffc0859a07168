/*
 * Application class that installs multidex on start, sets up Hawk, the toast helper and Firebase,
 * and attaches its base context through LocaleManager as the activities do.
 */
package com.norsaria.aman_android

import android.content.Context
import android.database.CursorWindow
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.google.firebase.FirebaseApp
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.initToastable
import com.orhanobut.hawk.Hawk

class App : MultiDexApplication() {
    override fun onCreate() {
        MultiDex.install(this)
        super.onCreate()
        // Hawk is built here so it is ready before any activity calls Hawk.put.
        Hawk.init(applicationContext).build()
        initToastable(this)
        FirebaseApp.initializeApp(this)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager(base).setLocale(base))

    }

    fun fixCursor() {
        try {
            val field =
                CursorWindow::class.java.getDeclaredField("sCursorWindowSize")
            field.isAccessible = true
            // Writes 1024*1024*1000 = 1,048,576,000 into that static field; any reflection failure
            // is printed and otherwise ignored.
            field[null] = 1024 * 1024 * 1000
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
