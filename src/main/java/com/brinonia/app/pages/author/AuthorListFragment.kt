/*
 * Shows a paged list of authors, either the ones a user follows or that user's followers, with
 * pull-to-refresh, load-more and follow/unfollow buttons. onCreateView builds the views and
 * adapter, attaches the listeners, and registers a broadcast receiver, in that order. A refresh
 * replaces the adapter's rows and a load-more appends to them, both through loadAuthors. A follow
 * or unfollow that succeeds sends an "author_info_updated" broadcast. The receiver picks it up and
 * updates the matching row by author id, so the button state changes only after the server has
 * confirmed the request.
 */
package com.brinonia.app.pages.author

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brinonia.app.R
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseFragment
import com.brinonia.app.broadcasts.AuthorInfoBroadCast
import com.brinonia.app.models.AuthorInfo
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class AuthorListFragment : BaseFragment() {
    private lateinit var pagerRV: RecyclerView
    private lateinit var pagerSRL: SmartRefreshLayout
    private lateinit var adapter: AuthorFollowAdapter
    private lateinit var authorFollowManager: RecyclerView.LayoutManager
    private lateinit var type: String
    /**
     * Stays -1 until initViews reads the "userId" argument. Bundle.getLong returns 0 when that key
     * is missing.
     */
    private var userId: Long = -1
    private val jsonParser = com.google.gson.Gson()
    
    // 广播接收器
    private var authorInfoReceiver: AuthorInfoBroadCast? = null

    // 注册广播接收器
    private fun registerAuthorInfoReceiver() {
        // onCreateView can run more than once on the same fragment instance when its view is
        // rebuilt, so any earlier receiver is unregistered first to avoid registering twice.
        authorInfoReceiver?.let { context!!.unregisterReceiver(it) }
        authorInfoReceiver = AuthorInfoBroadCast()
        authorInfoReceiver?.setListener { context, intent ->
            val authorId = intent!!.getLongExtra("id", 0L)
            val isFollow = intent.getBooleanExtra("isFollow", false)
            // getLongExtra falls back to 0 when "id" is absent, so a broadcast without an id is
            // ignored. A missing "isFollow" reads as false.
            if (authorId != 0L) {
                adapter.updateFollowState(authorId, isFollow)
            }
        }
        // The action string must match the one built in sendAuthorInfoUpdate, or follow changes
        // never reach the adapter.
        context!!.registerReceiver(authorInfoReceiver, IntentFilter("author_info_updated"))
    }

    private fun setupListeners() {
        // 刷新监听器
        pagerSRL.setOnRefreshListener(OnRefreshListener {
            loadAuthors(refresh = true, loadMore = false)
            // Clears the no-more-data flag set by a load-more that returned an empty page, so
            // load-more works again after a refresh.
            pagerSRL.resetNoMoreData()
        })
        // 加载更多监听器
        pagerSRL.setOnLoadMoreListener(OnLoadMoreListener {
            // Every load-more calls loadAuthors with loadMore true, which appends rows and pages
            // from the adapter's lastFollowedAt.
            loadAuthors(refresh = true, loadMore = true)
        })

        // 点击监听
        adapter.setOnUserClickListener { userId: Long? ->
            val intent = Intent(context!!, AuthorActivity::class.java)
            // This userId is the clicked row's id from the lambda parameter, which shadows the
            // fragment's userId field.
            intent.putExtra("userId", userId)
            context!!.startActivity(intent)
        }
        // 点击关注事件监听
        adapter.onFollowClickListener { position: Int, isFollowing: Boolean ->
            val authorId = adapter.getItemId(position)

            // isFollowing is the state before the click, so DELETE unfollows and POST follows, and
            // each success broadcasts !isFollowing, which the receiver applies to the row by id.
            if (isFollowing) {
                // 取消关注
                ApiClient.deleteJson(
                    context,
                    "/user/following/${authorId}", // URL
                    { response -> // 成功回调
                        sendAuthorInfoUpdate(authorId, false)
                        // The broadcast is sent before this check. If the fragment has lost its
                        // context, only the toast and the cache clearing are skipped.
                        DialogUtils.showToast(context ?: return@deleteJson, "取关成功")
                        UserRepository.clearUserCache(context!!, authorId)
                    },
                    { errorPair -> // 错误回调
                        val msg = errorPair.second // 错误信息
                        // A non-empty server message is shown as it is. Otherwise the code goes to
                        // handleErrorCode, and a generic toast with the code appears only when
                        // handleErrorCode returns false.
                        if (msg.isNotEmpty()) {
                            DialogUtils.showToast(context ?: return@deleteJson, msg)
                        } else {
                            if (!DialogUtils.handleErrorCode(context, errorPair.first)) {
                                // 处理其他错误代码
                                DialogUtils.showToast(context!!, "取关失败：${errorPair.first}")
                            }
                        }
                    }
                )
            } else {
                // 点击的是关注
                // 调用后端接口关注该作者
                ApiClient.postJson(
                    context!!,
                    "/user/following/${authorId}", // URL
                    emptyMap(), // body
                    { response -> // 成功回调
                        sendAuthorInfoUpdate(authorId, true)
                        // Same detached-context handling as the unfollow branch: the state
                        // broadcast still goes out, and the toast and cache clearing are skipped.
                        DialogUtils.showToast(context ?: return@postJson, "关注成功")
                        UserRepository.clearUserCache(context!!, authorId)
                    },
                    { errorPair -> // 错误回调
                        val msg = errorPair.second // 错误信息
                        if (msg.isNotEmpty()) {
                            DialogUtils.showToast(context ?: return@postJson, msg)
                        } else {
                            if (!DialogUtils.handleErrorCode(context, errorPair.first)) {
                                // 处理其他错误代码
                                DialogUtils.showToast(context!!, "关注失败：${errorPair.first}")
                            }
                        }
                    }
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the receiver registered in onCreateView. If the activity is already null, the
        // call is skipped.
        authorInfoReceiver?.let {
            activity?.unregisterReceiver(it)
        }
    }

    private fun initViews(view: View) {
        pagerRV = view.findViewById(R.id.smart_list)
        pagerSRL = view.findViewById(R.id.smart_list_pager)

        authorFollowManager = LinearLayoutManager(context)
        val emptyList = ArrayList<AuthorInfo>()
        // The adapter starts empty, and rows arrive later from the asynchronous fetch in
        // loadAuthors.
        adapter = AuthorFollowAdapter(emptyList)

        pagerRV.layoutManager = authorFollowManager
        pagerRV.adapter = adapter

        type = arguments!!.getString("type")
        userId = arguments!!.getLong("userId")

        // Only these two types trigger a first load. With any other type the list stays empty
        // until the user pulls to refresh, which loadAuthors then routes to the followers branch.
        when(type) {
            "followers", "following" -> {
                loadAuthors(refresh = true, loadMore = false)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_author_list_pager, container, false)
        // initViews must run before setupListeners and registerAuthorInfoReceiver, because both
        // use the lateinit pagerSRL and adapter, which would throw if read before being set.
        initViews(view)
        setupListeners()

        // 注册广播接收器
        registerAuthorInfoReceiver()

        return view
    }


    /**
     * loadMore picks between appending a page and replacing the whole list. type picks the
     * endpoint: "following" fetches followings, and every other value fetches followers.
     */
    private fun loadAuthors(refresh: Boolean, loadMore: Boolean) {
        if (loadMore) {
            if (type == "following") {
                UserRepository.fetchFollowings(context!!,
                    userId,
                    refresh,
                    { followings ->
                        adapter.appendAuthors(followings)
                        // An empty page marks the end of the list, so the footer stops offering
                        // load-more until the refresh listener resets it.
                        if (followings.size == 0) {
                            pagerSRL.finishLoadMoreWithNoMoreData()
                        } else {
                            pagerSRL.finishLoadMore()
                        }
                    },
                    { result ->
                        pagerSRL.finishLoadMore()
                        val msg = result.second
                        if (msg.isNotEmpty()) {
                            DialogUtils.showToast(context!!, msg)
                        } else {
                            if (!DialogUtils.handleErrorCode(context, result.first)) {
                                // 处理其他错误代码
                                DialogUtils.showToast(context!!, "获取失败：${result.first}")
                            }
                        }
                    },
                    maxId = adapter.lastFollowedAt
                )
            } else {
                UserRepository.fetchFollowers(context!!,
                    userId,
                    refresh,
                    { followers ->
                        adapter.appendAuthors(followers)
                        // Same end-of-list rule as the followings branch: zero followers returned
                        // ends paging until the next refresh.
                        if (followers.size == 0) {
                            pagerSRL.finishLoadMoreWithNoMoreData()
                        } else {
                            pagerSRL.finishLoadMore()
                        }
                    },
                    { result ->
                        pagerSRL.finishLoadMore()
                        val msg = result.second
                        if (msg.isNotEmpty()) {
                            DialogUtils.showToast(context!!, msg)
                        } else {
                            if (!DialogUtils.handleErrorCode(context, result.first)) {
                                // 处理其他错误代码
                                DialogUtils.showToast(context!!, "获取失败：${result.first}")
                            }
                        }
                    },
                    maxId = adapter.lastFollowedAt
                )
            }
        } else {
            // The replacing path serves both the first load from initViews and pull-to-refresh.
            // Its failure callback still ends the refresh animation before showing the error.
            if (type == "following") {
                // 加载关注的作者
                UserRepository.fetchFollowings(context!!,
                    userId,
                    refresh,
                    { followings ->
                        adapter.replaceAuthors(followings)
                        // The spinner is stopped only after replaceAuthors has swapped in the new
                        // rows.
                        pagerSRL.finishRefresh(true)
                    },
                    { result ->
                        pagerSRL.finishRefresh()

                        val msg = result.second
                        if (msg.isNotEmpty()) {
                            DialogUtils.showToast(context!!, msg)
                        } else {
                            if (!DialogUtils.handleErrorCode(context, result.first)) {
                                // 处理其他错误代码
                                DialogUtils.showToast(context!!, "获取失败：${result.first}")
                            }
                        }
                    }
                )
            } else {
                // 加载作者的粉丝
                UserRepository.fetchFollowers(context!!,
                    userId,
                    refresh,
                    { followers ->
                        adapter.replaceAuthors(followers)
                        pagerSRL.finishRefresh(true)
                    },
                    { result ->
                        pagerSRL.finishRefresh()

                        val msg = result.second
                        if (msg.isNotEmpty()) {
                            DialogUtils.showToast(context!!, msg)
                        } else {
                            if (!DialogUtils.handleErrorCode(context, result.first)) {
                                // 处理其他错误代码
                                DialogUtils.showToast(context!!, "获取失败：${result.first}")
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * 发送作者信息更新广播
     */
    private fun sendAuthorInfoUpdate(id: Long, isFollow: Boolean?) {
        // isFollow is optional. When it is null the extra is left out, and the receiver reads it
        // as false.
        val intent = Intent("author_info_updated")
        intent.putExtra("id", id)
        isFollow?.let { intent.putExtra("isFollow", it) }

        // Sent through the activity, so nothing is broadcast when the fragment is detached.
        activity?.sendBroadcast(intent)
    }

}
