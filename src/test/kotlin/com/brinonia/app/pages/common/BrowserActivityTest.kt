/*
 * Checks the in-app browser, whose page view is a com.tencent.smtt.sdk WebView wrapping a platform
 * WebView that Robolectric can shadow. link builds a main-frame GET request, so the test can call
 * the client's shouldOverrideUrlLoading directly. The shadow's lastLoadedUrl and goBackInvocations
 * then show what the activity did with each link or back press.
 */
package com.brinonia.app.pages.common

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BrowserActivityTest : AppTest() {

    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    @Test
    fun showsThePageKeepsLinksInPlaceAndGoesBack() {
        val page = "${server.url}/privacy"
        val a = launch(BrowserActivity::class.java, Intent(app, BrowserActivity::class.java).putExtra("url", page))
        val web = a.findViewById<com.tencent.smtt.sdk.WebView>(R.id.browser_page).view as WebView
        val shadow = shadowOf(web)
        assertEquals(page, shadow.lastLoadedUrl)
        shadow.webViewClient.onPageFinished(web, page)
        assertEquals(web.title, a.findViewById<TextView>(R.id.browser_title).text.toString())
        // An http link is loaded into the same view, so lastLoadedUrl follows it.
        shadow.webViewClient.shouldOverrideUrlLoading(web, link("${server.url}/service"))
        assertEquals("${server.url}/service", shadow.lastLoadedUrl)
        // A tel: link is not loaded into the page, so lastLoadedUrl stays on the last http page.
        shadow.webViewClient.shouldOverrideUrlLoading(web, link("tel:10086"))
        assertEquals("${server.url}/service", shadow.lastLoadedUrl)
        shadow.setCanGoBack(true)
        // With history available, the back control goes back in the page and the activity stays
        // open.
        a.findViewById<TextView>(R.id.browser_back).performClick()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(a.isFinishing)
        shadow.setCanGoBack(false)
        // Without history, system back finishes the activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun refusesNoUrl() {
        // Started with no url extra, the activity shows a toast and finishes itself.
        val a = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        assertEquals("参数错误", toast())
        assertTrue(a.isFinishing)
    }
}
