package com.norsaria.aman_android.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.widget.Toast

enum class ToastableType { Success, Warning, Info }

private var appContext: Context? = null

/**
 * Called once from App.onCreate; toasts are then shown through the application context, so they
 * outlive the screen that asked for them.
 */
fun initToastable(app: Application) {
    appContext = app.applicationContext
}

/**
 * A plain Toast; warnings stay on screen longer.
 */
fun showToast(context: Context, msg: String, type: ToastableType = ToastableType.Info) {
    val duration = if (type == ToastableType.Warning) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    Toast.makeText(appContext ?: context, msg, duration).show()
}

fun Activity.showToast(msg: String, type: ToastableType = ToastableType.Info) {
    showToast(this, msg, type)
}
