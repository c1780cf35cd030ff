package com.brinonia.app.pages.user

import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.base.PagerFragmentAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.LockRec

class UserPagesTest : AppTest() {

    private fun page(pager: ViewPager, i: Int): View = (pager.adapter as PagerFragmentAdapter).getItem(i).view!!

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun weightLogsShowTheirTabs() {
        val me = server.users.getValue(signIn())
        server.lockRecs += LockRec(1, me, 25.5, 0, System.currentTimeMillis() - 3 * 86400_000L)
        val a = launch(UserWeightActivity::class.java, Intent(app, UserWeightActivity::class.java)
            .putExtra("type", 0).putExtra("self_weight", "12.5"))
        val pager = a.findViewById<ViewPager>(R.id.user_weight_pager)
        val lock = page(pager, 0)
        assertTrue(waitFor { lock.text(R.id.fragment_user_weight_current_weight_num) == "25.5" })
        assertEquals("12.5", lock.text(R.id.fragment_user_weight_personal_num))
        assertEquals("当前锁仓权重", lock.text(R.id.fragment_user_weight_current_weight_label))
        val rows = lock.findViewById<RecyclerView>(R.id.smart_list)
        assertEquals(16, rows.adapter?.itemCount)
        assertEquals("25.50", rows.findViewHolderForAdapterPosition(0)!!.itemView.text(R.id.adapter_user_weight_change))
        a.findViewById<View>(R.id.user_weight_prediction).performClick()
        val prediction = page(pager, 2)
        assertTrue(waitFor { prediction.text(R.id.fragment_user_weight_current_weight_num) == "0.0" })
        assertEquals("当前预测权重", prediction.text(R.id.fragment_user_weight_current_weight_label))
    }
}
