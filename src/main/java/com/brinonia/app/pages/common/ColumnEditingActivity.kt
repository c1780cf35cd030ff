/*
 * Lets the user edit which article boards they follow and saves the change to the server. loadData
 * first fetches the followed boards, then all categories, and gives the adapter two lists: the
 * followed boards and the boards absent from them. The adapter works with an ItemTouchHelper and
 * reports changes to a listener. That listener PUTs the board ids to "/article/boards/following"
 * and, on success, sets a "force" result without closing the screen.
 */
package com.brinonia.app.pages.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.widget.ImageView
import com.brinonia.app.R
import com.brinonia.app.adapter.ColumnAdapter
import com.brinonia.app.api.ArticleRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.components.ItemTouchCallback
import com.brinonia.app.models.ArticleCategory
import com.brinonia.app.models.ColumnItem
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils

class ColumnEditingActivity : BaseAuthActivity() {

    private lateinit var closeIV: ImageView
    private lateinit var pagerRV: RecyclerView
    private lateinit var adapter: ColumnAdapter
    private var categories: ArrayList<ArticleCategory> = arrayListOf()
    private var unFollowingBoards: ArrayList<ArticleCategory> = arrayListOf()

    private fun bindViews() {
        closeIV = findViewById(R.id.column_editing_close)
        pagerRV = findViewById(R.id.column_editing_pager)
        // Each row has four spans. View types 1 and 3 take one span, so four of them share a row,
        // while every other type takes all four and fills a row alone.
        val layoutManager = GridLayoutManager(this, 4)
        pagerRV.layoutManager = layoutManager
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(i: Int): Int {
                return when (adapter.getItemViewType(i)) {
                    1 -> {
                        1
                    }
                    3 -> {
                        1
                    }
                    else ->  4
                }
            }
        }
        val callback = ItemTouchCallback()
        val helper = ItemTouchHelper(callback)
        helper.attachToRecyclerView(pagerRV)
        adapter = ColumnAdapter(helper, arrayListOf(), arrayListOf())
        pagerRV.adapter = adapter
    }

    private fun setupListeners() {
        closeIV.setOnClickListener { finish() }
        adapter.setOnDataChangedListener { others ->
            val ids = arrayListOf<Int>()
            others.forEach { item ->  ids.add(item.id) }
            // An empty list is rejected here with a toast, and nothing is sent.
            if (ids.size == 0) {
                DialogUtils.showToast(this, "无法全部移除")
                return@setOnDataChangedListener
            }
            ApiClient.putJson(this, "/article/boards/following", mapOf("board_ids" to ids), { _ ->
                DialogUtils.showToast(this, "更新成功")
                val intent = Intent()
                intent.putExtra("force", true)
                // The screen stays open until the close icon or the back key finishes it.
                setResult(Activity.RESULT_OK, intent)
            }, { err ->
                if (err.second.isNotEmpty()) {
                    DialogUtils.showToast(this, err.second)
                }else {
                    if (!DialogUtils.handleErrorCode(this, err.first)) {
                        DialogUtils.showToast(this, "更新失败：${err.first}")
                    }
                }
            })
        }
    }

    private fun loadData() {
        val interestData = arrayListOf<ColumnItem>()
        // The categories request starts only inside this success callback, so categories is
        // already filled when unfollowed boards are filtered.
        ArticleRepository.loadFollowingBoards(this, true, {
            categories = it
            var id = 0
            for (cate in categories) {
                // The third field is a running position that restarts at 0 for each list. For
                // example, followed A and B get 0 and 1, and the first unfollowed board gets 0.
                interestData.add(ColumnItem(cate.id, cate.board_name, id++))
            }
            val otherData = arrayListOf<ColumnItem>()
            ArticleRepository.loadCategories(this, true, { all ->
               for (cate in all) {
                   // A category counts as unfollowed when no followed board shares its id. With
                   // followed ids 3 and 7 and categories 3, 5 and 7, only 5 enters the second
                   // list.
                   val index = categories.indexOfFirst { it.id == cate.id }
                   if (index == -1) {
                       unFollowingBoards.add(cate)
                   }
               }
                id = 0
               for (cate in unFollowingBoards) {
                   otherData.add(ColumnItem(cate.id, cate.board_name, id++))
               }
                // Runs only after both requests succeed. A failure in either leaves the adapter
                // with the empty lists from bindViews.
                adapter.updateData(interestData, otherData)
            }, { err ->
                if (err.second.isNotEmpty()) {
                    DialogUtils.showToast(this, err.second)
                }else {
                    if (!DialogUtils.handleErrorCode(this, err.first)) {
                        DialogUtils.showToast(this, "获取失败：${err.first}")
                    }
                }
            })
        }, { err ->
            if (err.second.isNotEmpty()) {
                DialogUtils.showToast(this, err.second)
            }else {
                if (!DialogUtils.handleErrorCode(this, err.first)) {
                    DialogUtils.showToast(this, "获取失败：${err.first}")
                }
            }
        })

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_column_editing)
        bindViews()
        loadData()
        setupListeners()
    }


}
