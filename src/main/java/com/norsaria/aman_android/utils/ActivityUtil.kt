/*
 * Screen helpers for activities: hiding the keyboard, a fade transition, the status bar colour,
 * swapping fragments, a circular reveal for dialogs, retry snackbars, ending the session and
 * opening the bill sheet. Each helper takes the activity as a parameter, and each has an Activity
 * extension that forwards to it. Sign-out and a refused token both go through endSession.
 * endSession clears notifications, closes the task, removes the stored "User" and "Token", deletes
 * the local user and opens AccountActivity.
 */
package com.norsaria.aman_android.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.inputmethod.InputMethodManager
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.norsaria.aman_android.AccountActivity
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.main.home.BillSheet
import com.norsaria.aman_android.main.home.model.CustomerBillResult
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The decor view's window token stands in when nothing has focus, so the keyboard can be hidden
 * even when no field is focused.
 */
fun hideKeyboard(activity: Activity) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow((activity.currentFocus ?: activity.window.decorView).windowToken, 0)
}

/**
 * Without its own JVM name, this extension would compile to the same static hideKeyboard(Activity)
 * as the function above, and the two would clash; the other wrapper pairs here need their names
 * for the same reason.
 */
@JvmName("hideKeyboardOn")
fun Activity.hideKeyboard() {
    hideKeyboard(this)
}

/**
 * The transition of the screen just started or finished.
 */
fun animateStart(activity: Activity) {
    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
}

@JvmName("animateStartOn")
fun Activity.animateStart() {
    animateStart(this)
}

fun setStatusBarColor(activity: Activity, @ColorRes colorRes: Int) {
    // colorRes must be a colour resource id, which ContextCompat resolves to a colour value; a raw
    // colour value passed here would fail the resource lookup.
    activity.window.statusBarColor = ContextCompat.getColor(activity, colorRes)
}

@JvmName("setStatusBarColorOn")
fun Activity.setStatusBarColor(@ColorRes colorRes: Int) {
    setStatusBarColor(this, colorRes)
}

fun AppCompatActivity.replaceFragment(containerId: Int, fragment: Fragment) {
    // commit() runs the transaction later on the main thread, so the fragment is not attached when
    // this returns; committing after the activity has saved its state throws
    // IllegalStateException.
    supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
}

/**
 * A circular reveal of dialogView, centred on the anchor view. show=false runs it backwards and
 * then dismisses the dialog.
 */
fun revealShow(activity: Activity, view: View, dialogView: View, show: Boolean, dialog: Dialog?) {
    val anchor = IntArray(2)
    val target = IntArray(2)
    view.getLocationOnScreen(anchor)
    dialogView.getLocationOnScreen(target)
    // The centre of the anchor is moved into dialogView's own coordinates. An anchor at screen
    // (100,300) sized 40x40 over a dialog at (0,200) gives cx=120 and cy=120.
    val cx = anchor[0] + view.width / 2 - target[0]
    val cy = anchor[1] + view.height / 2 - target[1]
    // The diagonal is enough to cover the whole view from any centre inside it; a 300x400 dialog
    // gives radius 500.
    val radius = Math.hypot(dialogView.width.toDouble(), dialogView.height.toDouble()).toFloat()
    if (show) {
        val animator = ViewAnimationUtils.createCircularReveal(dialogView, cx, cy, 0f, radius)
        // The view is made visible only once the animator exists, so it appears starting from
        // radius 0 rather than fully drawn.
        dialogView.visibility = View.VISIBLE
        animator.duration = 500
        animator.start()
    } else {
        val animator = ViewAnimationUtils.createCircularReveal(dialogView, cx, cy, radius, 0f)
        animator.addListener(object : AnimatorListenerAdapter() {
            // The dialog is dismissed only when the shrink has finished; dismissing at once would
            // close the window before the animation is seen.
            override fun onAnimationEnd(animation: Animator) {
                dialogView.visibility = View.INVISIBLE
                dialog?.dismiss()
            }
        })
        animator.duration = 500
        animator.start()
    }
}

@JvmName("revealShowOn")
fun Activity.revealShow(view: View, dialogView: View, show: Boolean, dialog: Dialog?) {
    revealShow(this, view, dialogView, show, dialog)
}

/**
 * A Snackbar on the view viewId whose retry action runs action.
 */
fun Activity.showSnackbar(viewId: Int, msg: String, duration: Int, action: (Snackbar) -> Unit) {
    val snackbar = Snackbar.make(findViewById<View>(viewId), msg, duration)
    // The action receives the snackbar itself, so a retry can dismiss it or show it again.
    snackbar.setAction(R.string.retry) { action(snackbar) }
    snackbar.show()
}

fun Activity.noInternet(retry: () -> Unit) {
    // android.R.id.content is the content root of every activity, so the snackbar needs no id from
    // the layout.
    showSnackbar(android.R.id.content, getString(R.string.noInternet), Snackbar.LENGTH_LONG) { retry() }
}

/**
 * Tells the server the session ends (auth/logout); whatever it answers, the session is then
 * cleared here and the phone screen opens.
 */
fun logout(activity: Activity) {
    // Success and error both end the session, so the user is signed out locally even when the
    // server cannot be reached. The results are observed on the main thread because endSession
    // finishes the activity and starts another one.
    ApiService.create(activity).logout()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ endSession(activity) }, { endSession(activity) })
}

@JvmName("logoutOn")
fun Activity.logout() {
    logout(this)
}

/**
 * The token was refused: as NorsariaConfigUtil.checkMessage does for token_invalid.
 */
fun tokenInvalid(activity: Activity) {
    // The toast is shown before the activity is finished; showToast uses the application context
    // once it has been set, so the toast outlives this screen.
    showToast(activity, activity.resources.getString(R.string.token_invalid))
    endSession(activity)
}

@JvmName("tokenInvalidOn")
fun Activity.tokenInvalid() {
    tokenInvalid(this)
}

private fun endSession(activity: Activity) {
    // Notifications are cancelled first, because they belong to the user who is signing out.
    NotificationUtil.removeAll(activity)
    activity.finishAffinity()
    Hawk.delete("Token")
    Hawk.delete("User")
    // putPref writes through Hawk, so a null here removes the same keys that ApiService and the
    // home screen read.
    putPref(activity, "User", null)
    putPref(activity, "Token", null)
    // The local database user is removed as well, so nothing that reads it finds the old account.
    DatabaseHelper(activity).deleteLocalUser()
    activity.startActivity(Intent(activity, AccountActivity::class.java))
}

/**
 * Shows the bill in BillSheet; callback gets true once the customer has rated.
 */
fun showDetailsDialog(activity: Activity, result: CustomerBillResult, callback: (Boolean) -> Unit) {
    // The bill reaches the sheet through the shared BillSheet.imageModel, which is set before the
    // sheet is built; opening a second sheet overwrites it.
    BillSheet.imageModel = result
    BillSheet(activity) { rated -> callback(rated) }
        .show((activity as AppCompatActivity).supportFragmentManager, "tag")
}

@JvmName("showDetailsDialogOn")
fun Activity.showDetailsDialog(result: CustomerBillResult, callback: (Boolean) -> Unit) {
    showDetailsDialog(this, result, callback)
}
