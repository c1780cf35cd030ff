/*
 * Shows a settings screen listing four message-notification rows in a RecyclerView, and tapping
 * any row shows the same toast. onCreate inflates the layout, then initViews binds the views.
 * initMenu attaches an empty MenuAdapter and fills it from a main-thread coroutine after a short
 * delay, and initListeners wires the back text to finish(). initViews must run first because the
 * other two read its lateinit views.
 */
package com.brinonia.app.pages.user.setting

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.adapter.MenuAdapter
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.MenuModel
import com.brinonia.app.util.DialogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 设置消息通知
 */
class SettingNewsActivity : BaseAuthActivity() {
    private lateinit var backTV: TextView
    private lateinit var menusRV: RecyclerView

    private lateinit var adapter: MenuAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_news)

        initViews()
        initMenu()
        initListeners()
    }

    private fun initViews() {
        backTV = this.findViewById(R.id.user_setting_news_back)
        menusRV = this.findViewById(R.id.user_setting_news)
    }

    private fun initListeners() {
        backTV.setOnClickListener { finish() }
    }

    private fun initMenu() {
        // Turning off the item animator and nested scrolling means rows change without animation
        // and the list does not take part in a parent's nested scrolling.
        menusRV.itemAnimator = null
        menusRV.isNestedScrollingEnabled = false
        adapter = MenuAdapter(arrayListOf())
        menusRV.layoutManager = LinearLayoutManager(this)
        menusRV.adapter = adapter
        // The coroutine runs on Dispatchers.Main, so the adapter calls happen on the UI thread.
        // For the first 100 ms the list stays empty and no item click listener is set.
        GlobalScope.launch(Dispatchers.Main) {
            delay(100)
            adapter.setItems(
                    arrayListOf(MenuModel(0, null, "转发", "", "所有人", 0, false),
                            MenuModel(1, null, "评论", "", "所有人", 0, false),
                            MenuModel(2, null, "点赞", "", "所有人", 0, false),
                            MenuModel(3, null, "新粉丝", "", "所有人", 0, false)))
            // Positions outside 0 to 3 match no branch and do nothing.
            adapter.setOnItemClickListener { pos ->
                when (pos) {
                    0 -> {
                        DialogUtils.showToast(this@SettingNewsActivity, "敬请期待")
                    }
                    1 -> {
                        DialogUtils.showToast(this@SettingNewsActivity, "敬请期待")
                    }
                    2 -> {
                        DialogUtils.showToast(this@SettingNewsActivity, "敬请期待")
                    }
                    3 -> {
                        DialogUtils.showToast(this@SettingNewsActivity, "敬请期待")
                    }
                }
            }
        }
    }
}
