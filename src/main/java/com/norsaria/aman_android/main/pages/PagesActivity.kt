/*
 * Shows one page of the app's website inside an AdvancedWebView, with a loading indicator that
 * follows page loads and a toast on a failed load. The page address is built from
 * BaseApi.urlWebsite, and the header is filled from string resources. The base context is wrapped
 * by LocaleManager so those strings come out in the chosen language.
 */
package com.norsaria.aman_android.main.pages

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.basic.BaseApi
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import im.delight.android.webview.AdvancedWebView
import kotlinx.android.synthetic.main.activity_pages.*

 class PagesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pages)
        initViews()
    }

    private fun initViews() {
        // The listener brackets each load: onPageStarted shows the loading indicator and
        // onPageFinished or onPageError removes it, so it does not stay on screen after either
        // outcome.
        webview.setListener(this, object : AdvancedWebView.Listener {
            override fun onPageFinished(url: String?) {
                dissmisLoading(this@PagesActivity!!)
            }

            // A failed load also shows a generic error toast, but the activity stays open.
            override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
                dissmisLoading(this@PagesActivity!!)
                showToast(this@PagesActivity!!, resources.getString(R.string.someError))
            }

            override fun onDownloadRequested(
                url: String?,
                suggestedFilename: String?,
                mimeType: String?,
                contentLength: Long,
                contentDisposition: String?,
                userAgent: String?
            ) {

            }

            override fun onExternalPageRequest(url: String?) {

            }

            override fun onPageStarted(url: String?, favicon: Bitmap?) {
                showLoading(this@PagesActivity!!, true)
            }
        })



        // The path is appended directly to urlWebsite, so that base value must not end with a
        // slash, or the address gets a double slash.
        webview.loadUrl(BaseApi.urlWebsite + "/criminal_record_check.html")

        company.visibility = View.GONE

        pageTitle.text = resources.getString(R.string.privacyPolicy)
    }

    // Runs before onCreate, so every resources lookup in this activity, including the title and
    // the toast text, uses the locale that LocaleManager applies.
    override fun attachBaseContext(base: Context) {
        val localeManager = LocaleManager(base)
        super.attachBaseContext(localeManager.setLocale(base))
    }


}
