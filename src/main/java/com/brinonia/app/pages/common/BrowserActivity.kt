/*
 * Shows the page named by the "url" intent extra in a com.tencent.smtt WebView, and closes at once
 * with a toast when that extra is missing or empty. onCreate must read the url before bindViews
 * and initWebView, because initWebView loads it. When loading ends, the page title fills the
 * header. Both the header back control and the system back key step back through the WebView
 * history before they leave the activity.
 */
package com.brinonia.app.pages.common

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import android.widget.Toast
import com.brinonia.app.R
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

class BrowserActivity : AppCompatActivity() {

    private lateinit var backTV: TextView
    private lateinit var pageWV: WebView
    private lateinit var titleTV: TextView
    /**
     * Stays empty until onCreate reads the intent, and an empty value ends the activity before any
     * view is bound.
     */
    private var url = ""

    private fun bindViews() {
        backTV = findViewById(R.id.browser_back)
        pageWV = findViewById(R.id.browser_page)
        titleTV = findViewById(R.id.browser_title)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // Clearing the cache, including files on disk, and the back history makes the first loaded
        // page the root of the history that onBackPressed walks.
        pageWV.clearCache(true)
        pageWV.clearHistory()
        pageWV.loadUrl(url)
        pageWV.setWebChromeClient(WebChromeClient())
        pageWV.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url1: String?) {
                super.onPageFinished(view, url1)
                // Uses an empty header when the view or its title is null.
                titleTV.text = view?.title ?: ""
            }
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: com.tencent.smtt.export.external.interfaces.WebResourceRequest?
            ): Boolean {
                // With no request, returning false leaves the load to the WebView itself.
                if (request == null) return false
                // http or https
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only http and https links are loaded in this same view. Any other scheme
                    // stops the current load, and every branch reports the link as handled.
                    if (request.url.toString().startsWith("http://") || request.url.toString().startsWith(
                            "https://"
                        )
                    ) {
                        view?.loadUrl(request.url.toString())
                    } else {
                        view?.stopLoading()
                        return true
                    }

                } else {
                    if (request.toString().startsWith("http://") || request.toString().startsWith("https://")) {
                        view?.loadUrl(request.toString())
                    }else {
                        view?.stopLoading()
                        return true
                    }
                }
                // The http/https branch has already started the same URL with loadUrl, so
                // returning true stops the view from loading it again.
                return true
            }
        })
        val set = pageWV.settings
        set.allowFileAccess = true
        set.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        set.setSupportZoom(true)
        set.useWideViewPort = true

        set.setSupportMultipleWindows(false)
        set.setAppCacheEnabled(true)
        set.setDatabaseEnabled(true)
        set.setDomStorageEnabled(true)
        set.setJavaScriptEnabled(true)
        set.setGeolocationEnabled(true)
        // This code sets no size cap on the application cache.
        set.setAppCacheMaxSize(Long.MAX_VALUE)
        set.pluginState = WebSettings.PluginState.ON_DEMAND
        // Goes through onBackPressed so the header button follows the same history rule as the
        // back key.
        backTV.setOnClickListener {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        // Each press steps back one page, and the activity closes only when no history remains.
        if (pageWV.canGoBack()) {
            pageWV.goBack()
        }else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        url = intent.getStringExtra("url") ?: ""
        if (url.isEmpty()) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        bindViews()
        initWebView()

    }
}
