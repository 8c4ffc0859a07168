/*
 * Checks that PagesActivity, opened with an empty Intent, loads criminal_record_check.html from
 * the local test backend under the privacyPolicy title and hides the company view. It also checks
 * that the WebViewClient shows a dialog when a page starts loading and closes it when the page
 * finishes or fails. Each page event is sent by hand, and the dialog is read after each one.
 */
package com.norsaria.aman_android.main.pages

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.norsaria.aman_android.AppTest
import com.norsaria.aman_android.R
import im.delight.android.webview.AdvancedWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PagesActivityTest : AppTest() {

    @Test
    fun pageLoadsUnderTheLoadingOverlay() {
        // As the drawer's privacy_policy opens it.
        val screen = start(PagesActivity::class.java, Intent())
        val web = screen.findViewById<AdvancedWebView>(R.id.webview)
        val page = shadowOf(web)
        assertEquals("http://127.0.0.1:${backend.port}/criminal_record_check.html", page.lastLoadedUrl)
        assertEquals(app.getString(R.string.privacyPolicy), screen.findViewById<TextView>(R.id.pageTitle).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.company).visibility)

        // The engine's page events, which Robolectric's WebView does not send by itself.
        page.webViewClient.onPageStarted(web, page.lastLoadedUrl, null)
        // Read right after onPageStarted, so the latest dialog is the one that call showed.
        val overlay = ShadowDialog.getLatestDialog()
        assertTrue(overlay.isShowing)
        page.webViewClient.onPageFinished(web, page.lastLoadedUrl)
        assertFalse(overlay.isShowing)

        page.webViewClient.onPageStarted(web, page.lastLoadedUrl, null)
        @Suppress("DEPRECATION")
        page.webViewClient.onReceivedError(web, -2, "offline", page.lastLoadedUrl)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        waitForToast(R.string.someError)
    }
}
