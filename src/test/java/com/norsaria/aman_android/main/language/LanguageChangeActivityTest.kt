/*
 * Checks that choosing Arabic on the language screen reaches every later part of the app. It
 * covers the login validation toast, the "locale" header on backend requests, the screen shown on
 * the next launch, and the title of a push notification. Each test picks Arabic by clicking the
 * Arabic row and then the change button before it checks anything.
 */
package com.norsaria.aman_android.main.language

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.norsaria.aman_android.AccountActivity
import com.norsaria.aman_android.AppTest
import com.norsaria.aman_android.R
import com.norsaria.aman_android.fcm.FirebaseMessaging
import com.norsaria.aman_android.splash.SplashActivity
import com.norsaria.aman_android.splash.board.BoardActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LanguageChangeActivityTest : AppTest() {

    @Test
    fun arabicIsUsedByEveryScreenAndRequest() {
        val screen = start(LanguageChangeActivity::class.java)
        screen.click(R.id.arabic_layout)
        screen.click(R.id.change_language)
        // After the change is confirmed, BoardActivity is expected to start, so the test waits for
        // it before opening the account screen.
        waitForStart(BoardActivity::class.java)

        val account = start(AccountActivity::class.java)
        account.click(R.id.login)
        // This first login click comes before any phone number is typed, so the toast asserted is
        // the validation message in the chosen language.
        assertEquals("أدخل رقم الجوال", toast())
        account.type(R.id.phone, "501234567")
        account.click(R.id.login)
        waitFor("the request") { backend.requests.isNotEmpty() }
        // single() also fails if more than one request went out, and that request must carry "ar"
        // as its locale header.
        assertEquals("ar", backend.requests.single().header("locale"))
        // Next launch: the language is chosen, so onboarding.
        start(SplashActivity::class.java)
        waitForStart(BoardActivity::class.java)
    }

    @Test
    fun pushesComeInTheChosenLanguage() {
        signIn()
        val screen = start(LanguageChangeActivity::class.java)
        screen.click(R.id.arabic_layout)
        screen.click(R.id.change_language)
        // The FCM service is created outside any activity and handed an "order_resumed" message
        // whose additional_data is a JSON string holding the order id.
        Robolectric.buildService(FirebaseMessaging::class.java).create().get().onMessageReceived(RemoteMessage.Builder("aman@fcm.googleapis.com")
            .setData(mapOf("notify_type" to "order_resumed", "additional_data" to """{"order_id":"1"}""")).build())
        // single() fails if the message posted no notification or more than one.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("طلب خدمة", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
