/*
 * Pages through the guide, register and tutorial ViewPagers. The first test runs the same checks
 * over two screens, reading them from a table of activity class, pager id and expected page count.
 * The second test taps the tutorial content to advance. A tap on the last page must leave for the
 * main screen and update the stored flag.
 */
package com.brinonia.app.pages.common

import android.content.Intent
import android.support.v4.view.ViewPager
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.pages.auth.AuthRegisterActivity
import com.brinonia.app.pages.auth.tap
import com.brinonia.app.pages.main.MainActivity
import com.brinonia.app.util.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Test

class GuideTutorialTest : AppTest() {

    @Test
    fun guideAndRegisterPageThrough() {
        for ((type, id, pages) in listOf(Triple(GuideActivity::class.java, R.id.guide_pager, 3), Triple(AuthRegisterActivity::class.java, R.id.register_pager, 3))) {
            val pager = launch(type).findViewById<ViewPager>(id)
            assertEquals(pages, pager.adapter!!.count)
            // Jumping straight to the last index checks that it is reachable; ViewPager would
            // clamp an index past the count.
            pager.currentItem = pages - 1
            assertEquals(pages - 1, pager.currentItem)
        }
    }

    @Test
    fun tutorialLastPageOpensMain() {
        val a = launch(TutorialActivity::class.java)
        val pager = a.findViewById<ViewPager>(R.id.tutorial_pager)
        // Each tap on the content advances one page, so seven taps from page 0 reach index 7, the
        // last page.
        repeat(7) { a.tap(R.id.fragment_tutorial_content) }
        assertEquals(7, pager.currentItem)
        a.tap(R.id.fragment_tutorial_content)
        val main = nextStarted()!!
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // CLEAR_TASK together with NEW_TASK leaves main as the only activity in a fresh task, so
        // back cannot return to the tutorial.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
        // hasTutorial reads 0 once the tutorial has been completed.
        assertEquals(0, PrefsStore.getInt2(app, "hasTutorial"))
    }
}
