/*
 * Maps server error messages and socket status codes to sign-out handling. checkMessage compares a
 * message against four constants. For three of them it shows a toast, clears notifications,
 * finishes the task stack, wipes the stored user, the Hawk token and the local database user, and
 * then opens AccountActivity. token_expired is handed to logout, and any other value, null
 * included, runs defaultAction. checkSocketMessage does a smaller wipe for codes 0, 2 and 3 on the
 * main thread and then ends the process.
 */
package com.norsaria.aman_android.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.norsaria.aman_android.AccountActivity
import com.norsaria.aman_android.R
import com.norsaria.aman_android.db.DatabaseHelper
import com.orhanobut.hawk.Hawk

object NorsariaConfigUtil {

    /**
     * Each value equals its name and is compared with == against the server text, so matching is
     * exact and case-sensitive.
     */
    const val your_account_is_blocked_for_now = "your_account_is_blocked_for_now"

    const val this_account_does_not_exist = "this_account_does_not_exist"

    const val token_invalid = "token_invalid"

    const val token_expired = "token_expired"

    fun checkMessage(context: Activity, global: String?, defaultAction: () -> Unit) {
        if (global == token_invalid) {
            showToast(context, context.resources.getString(R.string.token_invalid))

            NotificationUtil.removeAll(context)
            context.finishAffinity()
            // Stored user, token and local user are cleared so the next launch starts signed out.
            putPref(context, "User", null)
            Hawk.put("Token", null)
            DatabaseHelper(context).deleteLocalUser()
            context.startActivity(Intent(context, AccountActivity::class.java))
        }
        else if (global == your_account_is_blocked_for_now) {
            showToast(context, context.resources.getString(R.string.your_account_is_blocked_for_now))

            NotificationUtil.removeAll(context)
            context.finishAffinity()
            putPref(context, "User", null)
            Hawk.put("Token", null)
            DatabaseHelper(context).deleteLocalUser()
            context.startActivity(Intent(context, AccountActivity::class.java))
        }
        else if (global == this_account_does_not_exist) {
            showToast(context, context.resources.getString(R.string.this_account_does_not_exist))
            NotificationUtil.removeAll(context)
            context.finishAffinity()
            putPref(context, "User", null)
            Hawk.put("Token", null)
            DatabaseHelper(context).deleteLocalUser()
            context.startActivity(Intent(context, AccountActivity::class.java))
        }

        else if (global == token_expired)
            // Only this branch leaves all clearing and navigation to context.logout().
            context.logout()
        else defaultAction.invoke()
    }

    fun checkSocketMessage(context: Context, code: Int) {
        // The catch covers only creating and posting the runnables; exceptions inside them happen
        // later on the main thread, outside this try.
        try {
            // Codes other than 0, 2 and 3 do nothing.
            when (code) {
                0 -> {
                    // A zero-delay post runs the block on the main looper, so the toast can be
                    // shown even when a socket thread calls this.
                    Handler(Looper.getMainLooper()).postDelayed(Runnable {
                        showToast(context, context.resources.getString(R.string.token_invalid))

                        // Unlike checkMessage, only notification 0 is removed, and the local
                        // database user is kept.
                        NotificationUtil.remove(context, 0)
                        putPref(context, "User", null)
                        Hawk.put("Token", null)
                        // Ends the process right after the wipe, so no account screen is opened,
                        // unlike checkMessage.
                        System.exit(0)
                    }, 0)
                }

                3 -> {
                    Handler(Looper.getMainLooper()).postDelayed(Runnable {
                        showToast(context, context.resources.getString(R.string.your_account_is_blocked_for_now))

                        NotificationUtil.remove(context, 0)
                        putPref(context, "User", null)
                        Hawk.put("Token", null)

                        System.exit(0)

                    }, 0)
                }

                2 -> {
                    Handler(Looper.getMainLooper()).postDelayed(Runnable {
                        showToast(context, context.resources.getString(R.string.this_account_does_not_exist))

                        NotificationUtil.remove(context, 0)
                        putPref(context, "User", null)
                        Hawk.put("Token", null)

                        System.exit(0)
                    }, 0)
                }
            }

        } catch (throwable: Throwable) {

        }
    }


}
