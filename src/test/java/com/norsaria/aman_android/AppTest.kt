package com.norsaria.aman_android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.Backend
import com.google.gson.Gson
import com.norsaria.aman_android.account.auth.model.LoginPasswordModel
import com.norsaria.aman_android.account.register.model.RegisterResult
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.utils.getPref
import com.norsaria.aman_android.utils.putPref
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs the app under Robolectric against the backend stand-in, one stand-in per JVM. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        // BaseApi reads its settings once, so every test talks to the same stand-in.
        val backend: Backend by lazy { Backend.start().also { it.settings.forEach { (k, v) -> System.setProperty(k, v) } } }
    }

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetBackend() {
        backend.reset()
        // The app keeps one database handle for the process; each test has a fresh database.
        DatabaseHelper.db_writableDatabase = null
        DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** A customer signed in through auth/login and stored as the password login stores it. */
    fun signIn(phone: String = "(+966)501234567", password: String = "secret1"): RegisterResult.Data.User {
        backend.addUser(phone, password, name = "Sara", email = "sara@example.com")
        val user = ApiService.create(app).login(LoginPasswordModel(phone, password)).blockingFirst().data!!.user!!
        putPref(app, "LANGUAGE_KEY", "en")
        putPref(app, "User", Gson().toJson(user))
        putPref(app, "Token", Gson().toJson(user.token))
        DatabaseHelper(app).addUserState(user.user_id!!, "1", user.token!!, "customer", "", "en")
        Hawk.put("Token", "Bearer " + user.token)
        return user
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent?.setClass(app, cls)).setup().get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper and the app's I/O threads run until [done] holds. */
    fun waitFor(what: String, timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitForToast(id: Int) = app.getString(id).let { text -> waitFor("toast \"$text\" (last: ${toast()})") { toast() == text } }

    /** The next screen the app started, after waiting for it. */
    fun waitForStart(cls: Class<*>): Intent {
        var intent: Intent? = null
        waitFor("start of ${cls.simpleName}") {
            intent = shadowOf(app).nextStartedActivity
            while (intent != null && intent!!.component?.className != cls.name) intent = shadowOf(app).nextStartedActivity
            intent != null
        }
        return intent!!
    }

    /** The session every sign-in path must leave: pref "User" (home, push, launch), the local user (socket, push) and the token ApiService sends. */
    fun assertSignedIn(phone: String) {
        val user = Gson().fromJson(getPref(app, "User"), RegisterResult.Data.User::class.java)
        assertEquals(phone, user.phone)
        assertEquals(user.user_id, DatabaseHelper(app).localUser?.id)
        assertEquals(phone, ApiService.create(app).get_user().blockingFirst().data?.user?.phone)
    }

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
