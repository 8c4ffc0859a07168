package com.norsaria.aman_android.utils

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar

/**
 * The one loading overlay of the app. A second showLoading on the same screen before the dismiss
 * keeps this overlay, and one dismiss hides it.
 */
private var loading: Dialog? = null

fun showLoading(activity: Activity, cancelable: Boolean = false) {
    if (loading?.isShowing == true && loading?.ownerActivity === activity) return
    dissmisLoading(activity)
    loading = Dialog(activity).apply {
        setOwnerActivity(activity)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(ProgressBar(activity))
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(cancelable)
        show()
    }
}

@JvmName("showLoadingOn")
fun Activity.showLoading() {
    showLoading(this)
}

fun dissmisLoading(activity: Activity) {
    // An overlay left by a screen that is already gone cannot be dismissed any more; it is dropped.
    if (loading?.ownerActivity?.isDestroyed == false) loading?.dismiss()
    loading = null
}

@JvmName("dissmisLoadingOn")
fun Activity.dissmisLoading() {
    dissmisLoading(this)
}
