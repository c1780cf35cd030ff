/*
 * Walks the real-name verification flow, which moves through a three-page ViewPager: editing on
 * page 0, waiting for review on page 1 and the result on page 2. Photos come from answering the
 * picker intent with a one-item "chosen" list that points at an image file written into the cache.
 * The review is completed by calling the stub server directly, after which the wait page offers
 * entry to the result. A second launch checks that a verified user opens straight on the result
 * page.
 */
package com.brinonia.app.pages.user.real

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.fenmetro.hmage.picker.HmageListActivity
import com.fenmetro.hmage.picker.Hmage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class UserRealTest : AppTest() {
    /**
     * Reads a TextView's text as a String so it can be compared with plain strings.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun submitsBothPhotosThenShowsTheReviewAndTheResult() {
        val me = signIn()
        // The storage permission is granted first; both photo boxes start the picker as an intent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val a = launch(UserRealActivity::class.java)
        val pager = a.findViewById<ViewPager>(R.id.activity_user_real_container)
        assertTrue(waitFor { pager.visibility == View.VISIBLE })
        assertEquals(0, pager.currentItem)
        val photo = File(app.cacheDir, "id.png").apply { writeBytes(Base64.decode(PNG, 0)) }
        // On each pass, submit is tapped before that photo exists and the pager must stay on page
        // 0; then the photo is picked for that box.
        for (box in listOf(R.id.user_real_front_box, R.id.user_real_back_box)) {
            a.findViewById<View>(R.id.fragment_user_real_edit_submit_btn).performClick()
            assertEquals(0, pager.currentItem)
            a.findViewById<View>(box).performClick()
            val pick = nextStarted()!!
            assertEquals(HmageListActivity::class.java.name, pick.component?.className)
            // Answers the picker's intent as the picker would, with a single Hmage whose path is
            // the written file.
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra("chosen", arrayListOf(Hmage(1, photo.path))))
        }
        a.findViewById<View>(R.id.fragment_user_real_edit_submit_btn).performClick()
        // With both photos set, submit moves to page 1, and the server ends up with real = 1 and
        // two stored images.
        assertEquals(1, pager.currentItem)
        val u = server.users.getValue(me)
        assertTrue(waitFor { u.real == 1 && u.realImages.size == 2 })

        // Completes the review on the stub server, after which the wait page shows its enter link.
        server.reviewRealName(me, "张三", "110101199001011234")
        val enter = a.findViewById<TextView>(R.id.fragment_user_real_wait_enter)
        assertTrue(waitFor { enter.visibility == View.VISIBLE })
        enter.performClick()
        assertEquals(2, pager.currentItem)
        assertTrue(waitFor { a.text(R.id.fragment_user_real_result_name) == "张三" })
        // The shown id keeps the first three and last four characters of the 18-character value
        // and masks the eleven between.
        assertEquals("110***********1234", a.text(R.id.fragment_user_real_result_id))

        val again = launch(UserRealActivity::class.java)
        assertTrue(waitFor { again.text(R.id.fragment_user_real_result_name) == "张三" })
        assertEquals(2, again.findViewById<ViewPager>(R.id.activity_user_real_container).currentItem)
    }

    companion object {
        /**
         * Base64 image data that is written to a file and used as the picked photo.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAYAAACp8Z5+AAAAEklEQVR42mMwTpv5HxkzkC4AAJPoIxEwvdC2AAAAAElFTkSuQmCC"
    }
}
