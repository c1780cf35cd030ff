/*
 * Checks HmageConfig.openBrowser on a bare FragmentActivity. It returns a dialog showing the list
 * from the given index. It returns null while a browser is showing, and a new dialog after a tap
 * closes the shown one. Pages are views inside the dialog's ViewPager: an HmageBrowserSSIV for
 * still images and an HmageBrowserGif for GIFs. Long presses reach the setOnImageAction callback
 * as source and index.
 */
package com.fenmetro.hmage.browser

import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import com.fenmetro.hmage.HmageConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HmageBrowserTest {
    @Test
    fun showsOneBrowserFromStartAndForwardsLongPress() {
        val fm = Robolectric.buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager
        var action: Pair<String, Int>? = null
        val dialog = HmageConfig.openBrowser(fm, arrayListOf("http://i/a.jpg", "http://i/b.gif"), 1, arrayListOf())!!
        dialog.setOnImageAction { src, idx -> action = src to idx }
        // Idling lets the dialog show, which makes the next openBrowser call see it and return
        // null.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(HmageConfig.openBrowser(fm, arrayListOf("http://i/c.jpg"), 0, arrayListOf()))

        val pager = dialog.view as ViewPager
        assertEquals(1, pager.currentItem)
        val pages = (0 until pager.childCount).map { pager.getChildAt(it) }
        // Only one still-image page is among the pager's children here.
        assertEquals(1, pages.count { it is HmageBrowserSSIV })
        val gif = pages.single { it is HmageBrowserGif }
        gif.performLongClick()
        assertEquals("http://i/b.gif" to 1, action)

        // A single tap closes the browser. After idling, openBrowser returns a dialog again, which
        // is dismissed at once so nothing stays open.
        gif.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(HmageConfig.openBrowser(fm, arrayListOf("http://i/c.jpg"), 0, arrayListOf())?.apply { dismiss() })
        shadowOf(Looper.getMainLooper()).idle()
    }
}
