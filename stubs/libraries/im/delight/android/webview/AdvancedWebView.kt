// Stands in for the AdvancedWebView library (package im.delight.android.webview), which cannot be
// had here: a WebView that reports its page events to one Listener.
package im.delight.android.webview

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient

class AdvancedWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    interface Listener {
        fun onPageStarted(url: String?, favicon: Bitmap?)
        fun onPageFinished(url: String?)
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)
        fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long,
                                contentDisposition: String?, userAgent: String?)
        fun onExternalPageRequest(url: String?)
    }

    /**
     * The activity argument is ignored in this stub, unlike the library, which keeps it to show
     * the file chooser for a page's upload fields.
     */
    fun setListener(activity: Activity, listener: Listener) {
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) = listener.onPageStarted(url, favicon)

            override fun onPageFinished(view: WebView?, url: String?) = listener.onPageFinished(url)

            @Suppress("OVERRIDE_DEPRECATION")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) =
                listener.onPageError(errorCode, description, failingUrl)

            // A link to another host is reported, and still opens here.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (Uri.parse(url).host != view?.url?.let(Uri::parse)?.host) listener.onExternalPageRequest(url)
                return false
            }
        }
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            listener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType,
                contentLength, contentDisposition, userAgent)
        }
    }
}
