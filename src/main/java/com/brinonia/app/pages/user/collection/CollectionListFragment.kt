/*
 * Shows the user's collected items in a RecyclerView with pull-to-refresh and load-more, as either
 * articles or the other list kind chosen by the "type" argument. onCreateView binds the views,
 * wires the listeners, then runs the first load. Every load goes through
 * UserRepository.fetchCollections with type 1 for "articles" and 0 otherwise; a refresh replaces
 * the adapter's items, and a load-more appends them using the adapter's last item id as the
 * cursor. Tapping an item opens a detail screen, or offers to delete the entry when its target id
 * is missing. The collect toggle flips the adapter state before its request and flips it back if
 * the request fails.
 */
package com.brinonia.app.pages.user.collection

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.brinonia.app.R
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseFragment
import com.brinonia.app.models.UserCollections
import com.brinonia.app.pages.home.HomeBrowseDetailActivity
import com.brinonia.app.pages.home.VoteDetailActivity
import com.brinonia.app.pages.zanmsg.ZanmsgActivity
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class CollectionListFragment : BaseFragment() {

    init {
        com.google.gson.Gson()
    }

    /**
     * Picks both the fetch type and the URL segment used by collect requests, so it must be set
     * before any listener or load runs.
     */
    private var listType: String? = "articles"
    private lateinit var pagerRV: RecyclerView
    private lateinit var pagerSRL: SmartRefreshLayout
    private lateinit var adapter: UserCollectionsAdapter
    private lateinit var manager: RecyclerView.LayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_collection_list, container, false)
        // A missing "type" argument is taken as "zanmsgs", the non-article path, so fetches use
        // type 0.
        listType = arguments?.getString("type") ?: "zanmsgs"
        // The order matters: setupListeners and loadCollections use the lateinit views and
        // adapter, and touching them before bindViews throws UninitializedPropertyAccessException.
        bindViews(view)
        setupListeners()
        // With both flags false, the first load takes the replace branch and passes refresh =
        // false to the repository.
        loadCollections()
        return view
    }

    private fun bindViews(view: View) {
        pagerRV = view.findViewById(R.id.smart_list)
        pagerSRL = view.findViewById(R.id.smart_list_pager)
        
        manager = LinearLayoutManager(context)
        adapter = UserCollectionsAdapter(ArrayList<UserCollections>())
        pagerRV.layoutManager = manager
        pagerRV.adapter = adapter
    }

    private fun setupListeners() {
        pagerSRL.setOnRefreshListener {
            loadCollections(reset = true)
            // Clears the no-more-data state that an earlier empty page set, so load-more works
            // again after a refresh.
            pagerSRL.resetNoMoreData()
        }

        pagerSRL.setOnLoadMoreListener {
            // append selects the add-to-end branch, while reset = true is still forwarded to the
            // repository as refresh.
            loadCollections(reset = true, append = true)
        }

        adapter.setOnItemClickListener { position ->
            val targetId = adapter.getTargetId(position)
            // A null or 0 id means the collected target no longer exists, so instead of navigating
            // the user is asked whether to delete the stale entry.
            if (targetId != null && targetId != 0L) {
                if (listType == "articles") {
                    // A status3 of 1 opens VoteDetailActivity; any other value opens
                    // HomeBrowseDetailActivity.
                    val intent = if (adapter.getStatus3(position) == 1) {
                        Intent(context, VoteDetailActivity::class.java)
                    } else {
                        Intent(context, HomeBrowseDetailActivity::class.java)
                    }
                    intent.putExtra("id", adapter.getTargetId(position)!!)
                    activity?.startActivity(intent)
                } else {
                    val intent = Intent(context, ZanmsgActivity::class.java)
                    intent.putExtra("id", adapter.getTargetId(position)!!)
                    activity?.startActivity(intent)
                }
            } else {
                val msg = if (listType == "articles") "该赞我不存在是否删除" else "该动态不存在是否删除"
                // Only confirmed == true deletes; false or null leave the entry in place.
                DialogUtils.showAlertDialog(context!!, msg, "提示", "是", "否") { confirmed ->
                    if (confirmed == true) {
                        deleteItem(position)
                    }
                }
            }
        }

        adapter.setOnCollectClickListener { position, isCollected ->
            val targetId = adapter.getTargetId(position)
            if (isCollected) {
                // The adapter is updated before the request so the toggle responds at once, and
                // the no callback restores the previous state.
                adapter.updateCollected(position, false)
                ApiClient.deleteJson(
                    context,
                    "/${listType}/${targetId}/collection",
                    ok = {
                        UserRepository.clearCollectionCache(context!!, listType!!)
                    },
                    no = {
                        adapter.updateCollected(position, true)
                    }
                )
            } else {
                adapter.updateCollected(position, true)
                // A PUT with an empty body marks the target collected; the DELETE in the other
                // branch removes it.
                ApiClient.putJson(
                    context,
                    "/${listType}/${targetId}/collection",
                    emptyMap(),
                    ok = {
                        UserRepository.clearCollectionCache(context!!, listType!!)
                    },
                    no = {
                        adapter.updateCollected(position, false)
                    }
                )
            }
        }
    }

    /**
     * append chooses between adding to the end of the adapter and replacing its contents, and
     * reset is passed through as the repository's refresh flag.
     */
    private fun loadCollections(reset: Boolean = false, append: Boolean = false) {
        if (append) {
            if (listType == "articles") {
                UserRepository.fetchCollections(
                    context = context!!,
                    type = 1,
                    refresh = reset,
                    ok = { items ->
                        adapter.addItems(items)
                        if (items.size == 0) {
                            // An empty page switches the layout to no-more-data, and it stays
                            // there until the refresh listener resets it.
                            pagerSRL.finishLoadMoreWithNoMoreData()
                        } else {
                            pagerSRL.finishLoadMore()
                        }
                    },
                    no = { (code, msg) ->
                        pagerSRL.finishLoadMore()
                        if (!DialogUtils.handleErrorCode(context, code)) {
                            DialogUtils.showToast(context!!, "获取失败：$msg")
                        }
                    },
                    maxId = adapter.lastItemId
                )
            } else {
                UserRepository.fetchCollections(
                    context = context!!,
                    type = 0,
                    refresh = reset,
                    ok = { items ->
                        adapter.addItems(items)
                        if (items.size == 0) {
                            pagerSRL.finishLoadMoreWithNoMoreData()
                        } else {
                            pagerSRL.finishLoadMore()
                        }
                    },
                    no = { (code, msg) ->
                        pagerSRL.finishLoadMore()
                        if (!DialogUtils.handleErrorCode(context, code)) {
                            DialogUtils.showToast(context!!, "获取失败：$msg")
                        }
                    },
                    maxId = adapter.lastItemId
                )
            }
        } else {
            if (listType == "articles") {
                UserRepository.fetchCollections(
                    context = context!!,
                    type = 1,
                    refresh = reset,
                    ok = { items ->
                        adapter.replaceItems(items)
                        pagerSRL.finishRefresh(true)
                    },
                    no = { (code, msg) ->
                        pagerSRL.finishRefresh()
                        if (!DialogUtils.handleErrorCode(context, code)) {
                            Toast.makeText(context, "获取失败：$msg", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            } else {
                UserRepository.fetchCollections(
                    context = context!!,
                    type = 0,
                    refresh = reset,
                    ok = { items ->
                        adapter.replaceItems(items)
                        pagerSRL.finishRefresh(true)
                    },
                    no = { (code, msg) ->
                        pagerSRL.finishRefresh()
                        if (!DialogUtils.handleErrorCode(context, code)) {
                            Toast.makeText(context, "获取失败：$msg", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }
        }
    }

    /**
     * Deletes by the adapter's collection id, not by the target id, because the target is the part
     * that is missing.
     */
    private fun deleteItem(position: Int) {
        if (position == 0) {
            DialogUtils.showToast(context!!, "删除失败")
        }
        val itemId = adapter.getCollectionId(position)
        // The loading dialog is dismissed in both callbacks, so it closes whether or not the
        // request succeeds.
        val dialog = DialogUtils.showLoadingDialog(context!!, "正在删除")
        ApiClient.deleteJson(
            context,
            "/collections/${itemId}",
            ok = {
                dialog.dismiss()
                adapter.removeItem(position)
                UserRepository.clearCollectionCache(context!!, listType!!)
                DialogUtils.showToast(context!!, "已删除")
            },
            no = { errorInfo ->
                dialog.dismiss()
                if (errorInfo.second.isNotEmpty()) {
                    DialogUtils.showToast(context!!, errorInfo.second)
                } else if (!DialogUtils.handleErrorCode(context!!, errorInfo.first)) {
                    DialogUtils.showToast(context!!, "删除失败：${errorInfo.first}")
                }
            }
        )
    }
}
