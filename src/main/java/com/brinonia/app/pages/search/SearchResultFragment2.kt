/*
 * Shows search results for a keyword in a SmartRefreshLayout-wrapped RecyclerView backed by
 * HomeAdapter, paging with a cursor kept in the fragment. onCreateView binds views, wires
 * listeners, attempts a first load and registers the author receiver. setKeyword stores the term
 * and triggers a refresh, which clears the cursor and replaces the list, while load-more appends
 * using the cursor from the last response. Taps open detail or repost screens under request code
 * 995 for zanmsg items or 985 for articles, and onActivityResult applies the counts they return.
 * Follow changes are broadcast as "author_info_updated", which this fragment's own receiver also
 * hears to update the adapter.
 */
package com.brinonia.app.pages.search

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brinonia.app.R
import com.brinonia.app.adapter.HomeAdapter
import com.brinonia.app.api.ArticleRepository
import com.brinonia.app.api.SearchService
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.broadcasts.AuthorInfoBroadCast
import com.brinonia.app.broadcasts.PublishBroadcast
import com.brinonia.app.models.HomeType
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.models.Zans
import com.brinonia.app.pages.common.RepostActivity
import com.brinonia.app.pages.home.HomeBrowseDetailActivity
import com.brinonia.app.pages.zanmsg.ZanmsgActivity
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class SearchResultFragment2: BaseFragment2() {

    private lateinit var pagerSRL: SmartRefreshLayout
    private lateinit var listRV: RecyclerView
    private lateinit var adapter: HomeAdapter
    /**
     * Both receivers are kept in fields so a previous instance can be unregistered before
     * re-registering, and again in onDestroy.
     */
    private var authorReceiver: AuthorInfoBroadCast? = null
    private var publishReceiver: PublishBroadcast? = null

    private var keyword: String = ""
    /**
     * An empty cursor asks for the first page; each successful response replaces it with the
     * cursor it returns.
     */
    private var cursor: String = ""

    /**
     * actId is an adapter position whose item must be a Zans, otherwise the cast throws.
     */
    private fun openOrigin(actId: Int) {
        val bundle = ActivityOptions.makeCustomAnimation(activity, R.anim.activity_enter, R.anim.activity_exit).toBundle()
        val zans = adapter.getItem(actId) as Zans
        val origin = zans.origin
        // An origin id of 0 leaves nothing to open, so no screen starts.
        if (origin.id == 0L) {
            return
        }
        // Source types other than ZANMSG and ARTICLE start nothing; the request code matches the
        // target so onActivityResult updates the right kind of item.
        when (origin.repost_overview?.source_type) {
            ZanmsgRepostSource.ZANMSG.type -> {
                val intent = Intent(context, ZanmsgActivity::class.java)
                intent.putExtra("id", origin.repost_overview?.id)
                startActivityForResult(intent, 995, bundle)
            }
            ZanmsgRepostSource.ARTICLE.type -> {
                val intent = Intent(context, HomeBrowseDetailActivity::class.java)
                intent.putExtra("id", origin.repost_overview?.id)
                startActivityForResult(intent, 985, bundle)
            }
        }
    }

    /**
     * The current following flag decides the call: DELETE when following, otherwise POST with an
     * empty map, both to the same path.
     */
    private fun toggleFollow(actId: Int) {
        val zans = adapter.getItem(actId) as Zans
        val origin = zans.origin
        val isFollow = origin.author.following
        val authorId = origin.author.user_id

        if (isFollow) {
            ApiClient.deleteJson(context, "/user/following/$authorId", {
                // On success the new state is broadcast first, then a toast, then the cached user
                // is cleared.
                sendFollowBroadcast(authorId, false)
                DialogUtils.showToast(context ?: return@deleteJson, "取关成功")
                UserRepository.clearUserCache(context!!, authorId)
            }, { error ->
                if (error.second.isNotEmpty()) {
                    DialogUtils.showToast(context ?: return@deleteJson, error.second)
                } else if (!DialogUtils.handleErrorCode(context, error.first)) {
                    DialogUtils.showToast(context!!, "取关失败：${error.first}")
                }
            })
        } else {
            ApiClient.postJson(context!!, "/user/following/$authorId", mapOf(), {
                sendFollowBroadcast(authorId, true)
                DialogUtils.showToast(context ?: return@postJson, "关注成功")
                UserRepository.clearUserCache(context!!, authorId)
            }, { error ->
                if (error.second.isNotEmpty()) {
                    DialogUtils.showToast(context ?: return@postJson, error.second)
                } else if (!DialogUtils.handleErrorCode(context, error.first)) {
                    DialogUtils.showToast(context!!, "关注失败：${error.first}")
                }
            })
        }
    }

    /**
     * The request code follows the repost source type, so a zanmsg repost returns as 995 and
     * anything else as 985.
     */
    private fun startRepost(actId: Int) {
        val bundle = ActivityOptions.makeCustomAnimation(activity, R.anim.activity_enter, R.anim.activity_exit).toBundle()
        val repost = adapter.getRepost(actId)
        val intent = Intent(context, RepostActivity::class.java)
        intent.putExtra("payload", repost)
        startActivityForResult(
                intent,
                if (repost.source_type == ZanmsgRepostSource.ZANMSG.type) 995 else 985,
                bundle//这个参数是转场动画效果
        )
    }

    private fun registerAuthorReceiver() {
        // Unregistering first keeps a recreated view from leaving a second receiver registered on
        // the activity.
        if (authorReceiver != null) {
            activity?.unregisterReceiver(authorReceiver)
        }
        authorReceiver = AuthorInfoBroadCast()
        authorReceiver!!.setListener { _, intent ->
            val authorId = intent!!.getLongExtra("id", 0)
            val isFollow = intent.getBooleanExtra("isFollow", false)
            adapter.setAuthorFollowing(authorId, isFollow)
        }
        activity?.registerReceiver(authorReceiver, IntentFilter("author_info_updated"))
    }

    private fun setupListeners() {
        val bundle = ActivityOptions.makeCustomAnimation(activity, R.anim.activity_enter, R.anim.activity_exit).toBundle()

        //刷新控件的监听事件
        pagerSRL.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Clearing the cursor before loading makes the refresh fetch the first page.
                cursor = ""
                loadZans()
                // Re-enables load-more after an earlier empty page called
                // finishLoadMoreWithNoMoreData.
                pagerSRL.resetNoMoreData()
            }
        })
        pagerSRL.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadZans(true)
            }
        })
        //item的点击事件
        adapter.setItemClickListener { toId, type ->
            if (type == HomeType.ZANMSG.type) {
                val intent = Intent(context, ZanmsgActivity::class.java)
                intent.putExtra("id", toId)
                startActivityForResult(intent, 995, bundle)
            } else if (type == HomeType.ARTICLE.type) {
                val intent = Intent(context, HomeBrowseDetailActivity::class.java)
                intent.putExtra("id", toId)
                startActivityForResult(intent, 985, bundle)
            }
        }
        adapter.setRepostClickListener { actId ->
            openOrigin(actId)//打开转发
        }
        adapter.setCommentClickListener { actId ->
            val zans = adapter.getItem(actId) as Zans
            // This branch picks the screen from the item's own type and passes the origin id,
            // unlike openOrigin, which uses the repost source type and repost id.
            if (zans.type == HomeType.ZANMSG.type) {
                val intent = Intent(context, ZanmsgActivity::class.java)
                intent.putExtra("id", zans.origin.id)
                startActivityForResult(intent, 995, bundle)
            } else if (zans.type == HomeType.ARTICLE.type) {
                val intent = Intent(context, HomeBrowseDetailActivity::class.java)
                intent.putExtra("id", zans.origin.id)
                startActivityForResult(intent, 985, bundle)
            }
        }
        adapter.setShareClickListener { actId ->
            startRepost(actId)//开始转发
        }
        adapter.setFollowClickListener {actId ->
            toggleFollow(actId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 在页面销毁时注销接收器
        if (publishReceiver != null) {
            activity?.unregisterReceiver(publishReceiver)
        }
        if (authorReceiver != null) {
            activity?.unregisterReceiver(authorReceiver)
        }
    }

    fun loadZans(isAppend: Boolean = false) {
        // An empty keyword skips the request entirely, so loading at view creation does nothing
        // until setKeyword has supplied a term; the refresh or load-more that started it is ended.
        if (keyword == "") { if (isAppend) pagerSRL.finishLoadMore() else pagerSRL.finishRefresh(); return }

        // isAppend chooses between appending and replacing, and between finishLoadMore and
        // finishRefresh; both branches send the current keyword and cursor.
        if (isAppend) {
            SearchService.searchZans(context!!, true, { zansData, cur ->
                adapter.appendData(ArrayList(zansData))
                cursor = cur
                // An empty page stops further load-more until a refresh calls resetNoMoreData.
                if (zansData.size == 0) {
                    pagerSRL.finishLoadMoreWithNoMoreData()
                } else {
                    pagerSRL.finishLoadMore()
                }
            }, { error ->
                pagerSRL.finishLoadMore()
                if (error.second.isNotEmpty()) {
                    DialogUtils.showToast(context!!, error.second)
                } else if (!DialogUtils.handleErrorCode(context, error.first)) {
                    DialogUtils.showToast(context!!, "搜索失败：${error.first}")
                }
            }, keyword, cursor)
        } else {
            // The list is replaced, so items from an earlier keyword or page are dropped.
            SearchService.searchZans(context!!, true, { zansData, cur ->
                adapter.setData(ArrayList(zansData))
                cursor = cur
                pagerSRL.finishRefresh(true)
            }, { error ->
                pagerSRL.finishRefresh(false)
                if (error.second.isNotEmpty()) {
                    DialogUtils.showToast(context!!, error.second)
                } else if (!DialogUtils.handleErrorCode(context, error.first)) {
                    DialogUtils.showToast(context!!, "搜索失败：${error.first}")
                }
            }, keyword, cursor)
        }
    }

    private fun bindViews(view: View) {
        pagerSRL = view.findViewById(R.id.smart_list_pager)
        listRV = view.findViewById(R.id.smart_list)
        // A null item animator turns off RecyclerView's add, remove and change animations.
        listRV.itemAnimator = null
        listRV.layoutManager = LinearLayoutManager(context)

        val datas: ArrayList<Any> = arrayListOf()
        // The adapter starts with an empty list until the first search returns.
        adapter = HomeAdapter(datas)
        listRV.adapter = adapter
        // 注册广播接收器
        if (publishReceiver != null) {
            activity?.unregisterReceiver(publishReceiver)
        }
        publishReceiver = PublishBroadcast()
        // A "publish" broadcast loads the next page and appends it, using the current cursor.
        publishReceiver?.setListener { loadZans(true) }
        activity?.registerReceiver(publishReceiver, IntentFilter("publish"))
    }

    //初始页面
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.layout_search_result, container, false)

        bindViews(rootView)
        setupListeners()

        // At creation the keyword is still empty, so this only ends the refresh; real results
        // arrive after setKeyword.
        loadZans()

        registerAuthorReceiver()

        return rootView
    }

    /** 页面回调函数 */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        CommonUtils.logInfo(requestCode.toString())
        // Cancelled or failed child screens change nothing.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            995, 985 -> {
                // Missing extras default to id 0 and an empty count, and only ids above 0 are
                // applied.
                val id = data?.getLongExtra("id", 0L)?:0L
                val action = data?.getStringExtra("action")
                val count = data?.getStringExtra("count")?:""
                if (id > 0) {
                    // "like" and "unlike" both update the like field, differing only in the flag;
                    // the request code tells the adapter whether the id is a zanmsg or an article.
                    when (action) {
                        "like" -> adapter.updateCount(id, count, requestCode, "like", true)
                        "unlike" -> adapter.updateCount(id, count, requestCode, "like", false)
                        "comment" -> adapter.updateCount(id, count, requestCode, "comment")
                        "repost" -> adapter.updateCount(id, count, requestCode, "repost")
                    }
                    // The cached zans are cleared for any positive id, even when the action
                    // matched none of the cases.
                    ArticleRepository.clearZans(context!!)
                }
            }
        }
    }

    /**
     * Must be called after onCreateView, since pagerSRL is lateinit and would throw before
     * binding.
     */
    fun setKeyword(newKey: String) {
        keyword = newKey
        // autoRefresh runs the refresh listener, which clears the cursor and reloads with the new
        // keyword.
        pagerSRL.autoRefresh()
    }

    private fun sendFollowBroadcast(id: Long, isFollow: Boolean?) {
        val intent = Intent("author_info_updated")
        intent.putExtra("id", id)
        // With a null isFollow the extra is left out, and the receiver then reads it as false.
        if (isFollow != null) {
            intent.putExtra("isFollow", isFollow)
        }
        activity?.sendBroadcast(intent)
    }
}
