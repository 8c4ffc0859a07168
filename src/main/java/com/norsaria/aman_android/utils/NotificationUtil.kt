/*
 * Posts and cancels app notifications, and registers this device's push token with the server.
 * Every post goes through the one channel, which is created again before each notify on Android O
 * and later. Token registration is asynchronous: the Firebase task gives the token, then the
 * stored user and a device id are read, and ApiService sends all three. Failures at each step are
 * swallowed.
 */
package com.norsaria.aman_android.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.norsaria.aman_android.account.register.model.RegisterResult
import com.norsaria.aman_android.api.ApiService
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object NotificationUtil {

    /**
     * On Android O and later, a channel's importance and sound are fixed once it exists, so
     * changing them here does not affect installed apps.
     */
    private const val CHANNEL_ID = "notifications"

    /**
     * Posts notification id. With showNotification=false it is posted silently: it lands in the
     * shade with no sound, vibration or pop-up.
     */
    fun showNormal(
        context: Context,
        id: Int,
        title: String,
        body: String,
        intent: PendingIntent? = null,
        showNotification: Boolean = true,
        sound: Uri? = null
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an id that already exists does not reset its importance;
        // repeating the call on every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(intent)
        // A silent post is still listed in the shade; only the alert is suppressed.
        if (!showNotification) builder.setNotificationSilent()
        if (sound != null) builder.setSound(sound)
        // Posting again with the same id replaces the earlier notification; remove(id) cancels it.
        manager.notify(id, builder.build())
    }

    fun remove(context: Context, id: Int) {
        NotificationManagerCompat.from(context).cancel(id)
    }

    fun removeAll(context: Context) {
        // endSession calls this at sign-out, so no notification from the old session remains.
        NotificationManagerCompat.from(context).cancelAll()
    }

    /**
     * Sends this device's FCM token to the server (device_details) for the stored user. Without a
     * configured Firebase there is no token, and nothing is sent.
     */
    fun registerFcmToken(context: Context) {
        try {
            // instanceId is a Task, and its listeners run later on the main thread, not inside
            // this try.
            FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener { result ->
                    val user = Gson().fromJson(getPref(context, "User"), RegisterResult.Data.User::class.java)
                    // The id stored in Hawk wins; ANDROID_ID is used only when that id is empty,
                    // and "" is used if ANDROID_ID is null.
                    val deviceId = Hawk.get("DEVICE_ID", "").ifEmpty {
                        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                    }
                    // The sign-in requests send the same id.
                    Hawk.put("DEVICE_ID", deviceId)
                    // Both subscribe callbacks are empty. The error callback is still needed,
                    // because RxJava otherwise routes a network error to its global error handler.
                    ApiService.create(context)
                        .store_fcm_tokens(deviceId, result.token, "add", user?.user_id ?: "")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ }, { })
                }
                .addOnFailureListener { }
        } catch (e: IllegalStateException) {
            // FirebaseApp is not initialised (no google-services values): there is no token.
        }
    }
}
