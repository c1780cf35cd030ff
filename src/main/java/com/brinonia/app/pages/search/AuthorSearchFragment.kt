/*
 * Shows author search results for a keyword in a paged list with pull-to-refresh and load-more,
 * and lets the user follow or unfollow each author. Nothing is fetched until setKeyword is called;
 * it starts a refresh that clears the cursor and replaces the list, and load-more then appends
 * pages using the cursor from the previous response. A follow tap sends a POST or DELETE, and on
 * success broadcasts an author_info_updated intent. This fragment's own receiver turns that
 * intent, from any sender, into an adapter update.
 */
package com.brinonia.app.pages.search

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brinonia.app.R
import com.brinonia.app.api.SearchService
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseFragment
import com.brinonia.app.broadcasts.AuthorInfoBroadCast
import com.brinonia.app.pages.author.AuthorActivity
import com.brinonia.app.pages.author.AuthorFollowAdapter
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import java.util.ArrayList

class AuthorSearchFragment : BaseFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: SmartRefreshLayout

    private lateinit var adapter: AuthorFollowAdapter
    private lateinit var layoutManager: RecyclerView.LayoutManager

    /**
     * Kept so it can be unregistered before re-registering and again in onDestroy.
     */
    private var followReceiver: AuthorInfoBroadCast? = null

    private var keyword = ""
    /**
     * Cursor returned by the last response; empty makes the next search start from the first page.
     */
    private var currentCursor = ""

    private fun registerFollowReceiver() {
        // Drops any earlier receiver first, so repeated calls never leave two registered and apply
        // each update twice.
        followReceiver?.let {
            context!!.unregisterReceiver(it)
        }
        followReceiver = AuthorInfoBroadCast()
        followReceiver?.setListener({ _, intent ->
            val id = intent!!.getLongExtra("id", 0L)
            val isFollow = intent.getBooleanExtra("isFollow", false)
            // 0 is the default when the id extra is missing, so such intents are ignored; a
            // missing isFollow reads as false.
            if (id != 0L) {
                adapter.updateFollowState(id, isFollow)
            }
        })
        val filter = IntentFilter("author_info_updated")
        context!!.registerReceiver(followReceiver, filter)
    }

    private fun initListeners() {
        refreshLayout.setOnRefreshListener(OnRefreshListener {
            // Cleared before the request so a refresh restarts from page one; resetNoMoreData
            // re-enables load-more after an earlier empty page had disabled it.
            currentCursor = ""
            loadAuthors(true, false)
            refreshLayout.resetNoMoreData()
        })
        refreshLayout.setOnLoadMoreListener(OnLoadMoreListener {
            loadAuthors(true, true)
        })
        adapter.setOnUserClickListener { id ->
            val intent = Intent(context!!, AuthorActivity::class.java)
            intent.putExtra("userId", id)
            context!!.startActivity(intent)
        }
        // status true means the author is already followed, so the tap unfollows with DELETE;
        // otherwise it follows with POST.
        adapter.onFollowClickListener { position, status ->
            val id = adapter.getItemId(position)
            if (status) {
                ApiClient.deleteJson(context, "/user/following/$id", { _ ->
                    broadcastFollowChange(id, false)
                    // If the fragment has lost its context, the lambda returns here, skipping the
                    // toast and cache clear, though the broadcast has already gone out.
                    DialogUtils.showToast(context ?: return@deleteJson, "取关成功")
                    UserRepository.clearUserCache(context!!, id)
                }, { error ->
                    if (error.second.isNotEmpty()) {
                        DialogUtils.showToast(context ?: return@deleteJson, error.second)
                    } else if (!DialogUtils.handleErrorCode(context, error.first)) {
                        DialogUtils.showToast(context!!, "取关失败：${error.first}")
                    }
                })
            } else {
                ApiClient.postJson(context!!, "/user/following/$id", emptyMap(), { _ ->
                    broadcastFollowChange(id, true)
                    DialogUtils.showToast(context ?: return@postJson, "关注成功")
                    UserRepository.clearUserCache(context!!, id)
                }, { error ->
                    if (error.second.isNotEmpty()) {
                        DialogUtils.showToast(context ?: return@postJson, error.second)
                    } else if (!DialogUtils.handleErrorCode(context, error.first)) {
                        DialogUtils.showToast(context!!, "关注失败：${error.first}")
                    }
                })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        followReceiver?.let {
            activity?.unregisterReceiver(it)
        }
    }

    private fun initViews(view: View) {
        recyclerView = view.findViewById(R.id.smart_list)
        refreshLayout = view.findViewById(R.id.smart_list_pager)

        layoutManager = LinearLayoutManager(context)
        adapter = AuthorFollowAdapter(ArrayList())

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.feed_info_fragment, container, false)
        initViews(view)
        initListeners()
        registerFollowReceiver()
        // keyword is still empty here, so this only ends the refresh state without a request.
        loadAuthors(false, false)
        return view
    }

    /**
     * Must be called after onCreateView, since refreshLayout is lateinit; autoRefresh fires the
     * refresh listener, which performs the actual search.
     */
    fun setKeyword(newKey: String) {
        keyword = newKey
        refreshLayout.autoRefresh()
    }

    private fun loadAuthors(refresh: Boolean, loadMore: Boolean) {
        // With no keyword, no request is made and neither callback runs, so the list stays as it
        // is; the refresh or load-more that started it is ended.
        if (keyword == "") {
            if (loadMore) {
                refreshLayout.finishLoadMore()
            } else {
                refreshLayout.finishRefresh()
            }
            return
        }
        if (loadMore) {
            // Passes currentCursor so the server continues after the last page; the new cursor
            // replaces it for the next load-more.
            SearchService.searchUsers(context!!, true, { users, cursor ->
                adapter.appendAuthors(users)
                currentCursor = cursor
                // An empty page marks the end, blocking further load-more until a refresh calls
                // resetNoMoreData.
                if (users.size == 0) {
                    refreshLayout.finishLoadMoreWithNoMoreData()
                } else {
                    refreshLayout.finishLoadMore()
                }
            }, { error ->
                refreshLayout.finishLoadMore()
                if (error.second.isNotEmpty()) {
                    DialogUtils.showToast(context!!, error.second)
                } else if (!DialogUtils.handleErrorCode(context, error.first)) {
                    DialogUtils.showToast(context!!, "搜索失败：${error.first}")
                }
            }, keyword, currentCursor)
        } else {
            SearchService.searchUsers(context!!, true, { users, cursor ->
                adapter.replaceAuthors(users)
                currentCursor = cursor
                // The boolean tells the layout whether the refresh succeeded; the error path
                // passes false and keeps the old list.
                refreshLayout.finishRefresh(true)
            }, { error ->
                refreshLayout.finishRefresh(false)
                if (error.second.isNotEmpty()) {
                    DialogUtils.showToast(context!!, error.second)
                } else if (!DialogUtils.handleErrorCode(context, error.first)) {
                    DialogUtils.showToast(context!!, "搜索失败：${error.first}")
                }
            }, keyword, currentCursor)
        }
    }

    private fun broadcastFollowChange(id: Long, isFollow: Boolean?) {
        val intent = Intent("author_info_updated")
        intent.putExtra("id", id)
        // A null isFollow omits the extra, so the receiver reads it as false.
        if (isFollow != null) {
            intent.putExtra("isFollow", isFollow)
        }
        activity?.sendBroadcast(intent)
    }
}
