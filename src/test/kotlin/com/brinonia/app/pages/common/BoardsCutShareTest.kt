/*
 * Drives the board-editing, image-cutting and share screens through Robolectric, with data seeded
 * on the test server that AppTest provides. The three private helpers find rows of the editing
 * RecyclerView by their name TextView, so they only see rows that have been laid out and bound.
 * Each test follows the same order: it seeds server state, launches the screen and acts through
 * views. It then checks the UI together with the server's records or the activity result.
 */
package com.brinonia.app.pages.common

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.components.ItemTouchCallback
import com.brinonia.app.models.BrowseDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

class BoardsCutShareTest : AppTest() {
    /**
     * Walks every adapter position but keeps only positions that have a bound view holder, so rows
     * scrolled off screen drop out; rows whose name view is hidden are filtered out as well.
     */
    private fun names(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.column_item_name) }
        .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
    /**
     * Searches only attached children, so the named row must be on screen; first throws if no row
     * has that text.
     */
    private fun tap(rv: RecyclerView, name: String) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.column_item_name) }.first { it.text == name }.performClick()
    /**
     * The edit button is taken from child 0; the tests click it once to enter editing and again to
     * save.
     */
    private fun edit(rv: RecyclerView) = rv.getChildAt(0).findViewById<View>(R.id.column_item_edit_btn).performClick()

    @Test
    fun editingMoreBoardsThanTheScreenHolds() {
        val me = signIn()
        // Sixty boards are seeded here, and the adapter count awaited below is 62, two more than
        // that.
        server.users.getValue(me).boards = (1..60).map { server.addBoard("栏目$it") }
        val rv = launch(ColumnEditingActivity::class.java).findViewById<RecyclerView>(R.id.column_editing_pager)
        assertTrue(waitFor { rv.adapter?.itemCount == 62 })
        edit(rv)
        // Once editing starts, the row at child 1 must show its remove control.
        assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById<View>(R.id.column_item_remove).visibility)
        edit(rv)
        assertTrue(waitFor { toast() == "更新成功" })
    }

    @Test
    fun boardsMoveReorderSaveAndRefuseEmpty() {
        val me = signIn()
        // Three boards exist, but the user holds only a and b, so 体育 (c) is listed after them.
        val (a, b, c) = listOf("科技", "财经", "体育").map { server.addBoard(it) }
        server.users.getValue(me).boards = listOf(a, b)
        val act = launch(ColumnEditingActivity::class.java)
        val rv = act.findViewById<RecyclerView>(R.id.column_editing_pager)
        assertTrue(waitFor { names(rv) == listOf("科技", "财经", "体育") })
        edit(rv)
        // In edit mode a tap moves a row across: 科技 goes behind 财经, and the next tap brings 体育 in
        // front of 科技.
        tap(rv, "科技")
        assertTrue(waitFor { names(rv) == listOf("财经", "科技", "体育") })
        tap(rv, "体育")
        assertTrue(waitFor { names(rv) == listOf("财经", "体育", "科技") })
        // Moving the holder at adapter position 1 onto position 2 swaps the two held boards, so
        // the save below stores c before b.
        ItemTouchCallback().onMove(rv, rv.findViewHolderForAdapterPosition(1)!!, rv.findViewHolderForAdapterPosition(2)!!)
        edit(rv)
        assertTrue(waitFor { server.users.getValue(me).boards == listOf(c, b) })
        assertEquals("更新成功", toast())
        // A successful save also puts force=true in the activity's result.
        assertTrue(shadowOf(act).resultIntent.getBooleanExtra("force", false))
        edit(rv)
        // Both held boards are removed in turn; the looper idle flushes pending main-thread work
        // before the save is tried.
        tap(rv, "体育"); waitFor { names(rv).size == 3 && names(rv)[0] == "财经" }
        tap(rv, "财经"); shadowOf(android.os.Looper.getMainLooper()).idle()
        edit(rv)
        // With nothing held, the save is refused with this toast and the server keeps the list
        // saved before.
        assertEquals("无法全部移除", toast())
        assertEquals(listOf(c, b), server.users.getValue(me).boards)
    }

    @Test
    fun cutRotatesResetsAndReturnsTheCutFile() {
        // The source is 400×200, already at the requested 2:1 ratio; after rotate, reset and
        // rotate again, the result is expected to be 200×100.
        val src = File.createTempFile("src", ".png").also { ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", it) }
        val act = launch(CutActivity::class.java, Intent(app, CutActivity::class.java).putExtra("src", src.path).putExtra("ratio", "2:1").putExtra("from", "draft"))
        act.findViewById<View>(R.id.cut_rotate).performClick()
        act.findViewById<View>(R.id.cut_reset).performClick()
        act.findViewById<View>(R.id.cut_rotate).performClick()
        act.findViewById<View>(R.id.cut_submit).performClick()
        assertTrue(waitFor { act.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        val out = File(shadowOf(act).resultIntent.getStringExtra("cut")!!)
        // The cut file lands in a cacheDir folder named after the "from" extra.
        assertEquals(File(app.cacheDir, "draft"), out.parentFile)
        // inJustDecodeBounds reads only the dimensions, without decoding pixels.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(out.path, it) }
        assertEquals(200 to 100, o.outWidth to o.outHeight)
    }

    @Test
    fun shareShowsSectionsSavesThePictureAndAnswersQqAndWeibo() {
        // Serves a real 40×20 JPEG under files/a.jpg, so the image URL in the detail resolves to
        // bytes.
        server.files["a.jpg"] = "image/jpeg" to ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val data = BrowseDetail(content = "第一段'{0}'第二段", images = arrayListOf("${server.url}/files/a.jpg"))
        fun open() = Robolectric.buildActivity(ShareActivity::class.java, Intent(app, ShareActivity::class.java).putExtra("data", data).putExtra("type", "zanmsg")).setup()
        val c = open()
        val rv = c.get().findViewById<RecyclerView>(R.id.share_content)
        // The content has one '{0}' marker between two text parts plus one image; three rows are
        // expected, with the image placed in row 1.
        assertEquals(3, rv.adapter!!.itemCount)
        assertTrue(waitFor { rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ViewGroup>(R.id.item_section_img_content).childCount == 1 })
        // The shared picture is also written to zan_eds/temp.jpg on external storage.
        assertTrue(waitFor { File(Environment.getExternalStorageDirectory(), "zan_eds/temp.jpg").exists() })
        val qq = Intent("qq")
        // Delivering RESULT_OK for this request code must toast and finish the activity.
        c.get().startActivityForResult(qq, 10103)
        shadowOf(c.get()).receiveResult(qq, Activity.RESULT_OK, null)
        assertEquals("qq分享完成" to true, toast() to c.get().isFinishing)
        // A second instance is used because the first is already finishing; a new intent with a
        // nonzero _weibo_resp_errcode must toast and finish too.
        val w = open()
        w.newIntent(Intent().putExtra("_weibo_resp_errcode", 1))
        assertEquals("取消微博分享" to true, toast() to w.get().isFinishing)
    }
}
