package com.norsaria.aman_android.main.home

import com.norsaria.aman_android.AccountActivity
import com.norsaria.aman_android.AppTest
import com.norsaria.aman_android.R
import com.norsaria.aman_android.utils.getPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityLogoutTest : AppTest() {

    @Test
    fun drawerLogoutEndsTheSession() {
        val token = signIn().token
        val main = start(MainActivity::class.java)
        main.click(R.id.logout)
        waitForStart(AccountActivity::class.java)
        assertTrue(main.isFinishing)
        assertEquals("Bearer $token", backend.requests.last { it.path.endsWith("auth/logout") }.header("Authorization"))
        assertNull(getPref(app, "User"))
        assertNull(getPref(app, "Token"))
    }
}
