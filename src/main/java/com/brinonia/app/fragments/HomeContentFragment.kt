/*
 * Shows a paginated, pull-to-refresh list of posts whose data source is picked by the integer
 * "type" argument: -1 loads the feed through ArticleRepository, 0 and 1 load one user's messages
 * or published articles, and 2 loads all zans through UserRepository. onCreateView reads the
 * arguments, then bindViews builds the views and adapter, setupListeners wires refresh, paging and
 * item clicks, loadData fetches the first page, and the author-info receiver is registered. Clicks
 * open detail or repost screens for a result with request code 995 or 985, and onActivityResult
 * uses that code plus the returned action to patch counts or drop an item. Both broadcast
 * receivers are registered on the host activity and removed in onDestroy.
 */
package com.brinonia.app.fragments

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
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.broadcasts.AuthorInfoBroadCast
import com.brinonia.app.broadcasts.PublishBroadcast
import com.brinonia.app.models.HomeType
import com.brinonia.app.models.LoadMoreStatus
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.models.Zans
import com.brinonia.app.models.ZansOrigin
import com.brinonia.app.pages.common.RepostActivity
import com.brinonia.app.pages.home.HomeBrowseDetailActivity
import com.brinonia.app.pages.zanmsg.ZanmsgActivity
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class HomeContentFragment : BaseFragment2() {

    /**
     * Created in bindViews; every click listener and every loadData callback uses it, so bindViews
     * must run before setupListeners and loadData.
     */
    private lateinit var adapter: HomeAdapter
    /**
     * Listens for "publish" broadcasts and reloads the first page with refresh set; replaced each
     * time bindViews runs.
     */
    private var publishReceiver: PublishBroadcast? = null
    /**
     * Listens for "author_info_updated" broadcasts, including the ones this fragment sends itself
     * after a follow toggle, and pushes the follow flag into the adapter.
     */
    private var authorInfoReceiver: AuthorInfoBroadCast? = null

    /**
     * Set from the arguments in onCreateView. It decides the item class: with -1 or 2 the adapter
     * holds Zans wrappers, otherwise it holds ZansOrigin objects directly, and every cast below
     * depends on that split.
     */
    private var type: Int? = -1
    /**
     * Only read by the type 0 and 1 branches of loadData; if the fragment has no arguments this
     * stays null and userId!! there throws.
     */
    private var userId: Long? = -1
    private lateinit var listRV: RecyclerView
    private lateinit var pagerSRL: SmartRefreshLayout
    /**
     * Receives LoadMoreStatus values: PENDING when a load-more starts, then NOMOREDATA or SUCCESS;
     * a failed load-more sends nothing after PENDING.
     */
    private var loadMoreListener: ((Int) -> Unit)? = null

    /**
     * Unwraps the item the same way openRepostSource does, then lets the author's current
     * following flag choose between DELETE and POST on the same path. On success it broadcasts the
     * new state, shows a toast and clears the cached user; the adapter's own follow flag changes
     * only when that broadcast comes back through authorInfoReceiver.
     */
    private fun toggleFollow(position: Int) {
        var origin: ZansOrigin = if (type == -1 || type == 2) {
            val zans = adapter.getItem(position) as Zans
            zans.origin
        } else {
            adapter.getItem(position) as ZansOrigin
        }
        var isFollowing = origin.author.following
        val userId = origin.author.user_id
        if (isFollowing) {
            // Unlike the POST branch, this call is given the nullable context as is.
            ApiClient.deleteJson(context, "/user/following/" + userId, ok = {
                sendAuthorInfo(userId, false)
                DialogUtils.showToast(context ?: return@deleteJson, "取关成功")
                UserRepository.clearUserCache(context!!, userId)
            }, no = { err ->
                if (err.second.isNotEmpty()) {
                    // If the fragment has no context any more, the lambda returns before showing
                    // anything.
                    DialogUtils.showToast(context ?: return@deleteJson, err.second)
                } else {
                    // err.first is a code and err.second a message: a non-empty message is shown
                    // as is; otherwise handleErrorCode gets the code first, and only when it
                    // returns false is a toast with the code appended shown.
                    if (!DialogUtils.handleErrorCode(context, err.first)) {
                        DialogUtils.showToast(context!!, "取关失败：" + err.first)
                    }
                }
            })
        } else {
            // The following flag is false here, so this adds the follow; the callbacks mirror the
            // DELETE branch with the flag reversed.
            ApiClient.postJson(context!!, "/user/following/" + userId, emptyMap(), ok = {
                sendAuthorInfo(userId, true)
                DialogUtils.showToast(context ?: return@postJson, "关注成功")
                UserRepository.clearUserCache(context!!, userId)
            }, no = { err ->
                if (err.second.isNotEmpty()) {
                    DialogUtils.showToast(context ?: return@postJson, err.second)
                } else {
                    if (!DialogUtils.handleErrorCode(context, err.first)) {
                        DialogUtils.showToast(context!!, "关注失败：" + err.first)
                    }
                }
            })
        }
    }

    /**
     * Opens RepostActivity with the adapter's repost payload for this position.
     */
    private fun repost(position: Int) {
        val actionAnim = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_up, R.anim.slide_down).toBundle()
        val repost = adapter.getRepost(position)
        val intent = Intent(context, RepostActivity::class.java)
        intent.putExtra("payload", repost)
        // 995 is the code also used when opening ZanmsgActivity and 985 the one used for
        // HomeBrowseDetailActivity, so onActivityResult can tell which kind of item the returned
        // count belongs to.
        val requestCode =
            if (repost.source_type == ZanmsgRepostSource.ZANMSG.type) {
                995
            } else {
                985
            }
        startActivityForResult(intent, requestCode, actionAnim)
    }

    private fun registerAuthorInfoReceiver() {
        // Drops any earlier registration so that a second onCreateView on the same fragment does
        // not leave two receivers updating the list.
        authorInfoReceiver?.let { activity?.unregisterReceiver(it) }
        authorInfoReceiver = AuthorInfoBroadCast()
        authorInfoReceiver!!.setListener { _, intent ->
            val id = intent!!.getLongExtra("id", 0)
            // sendAuthorInfo leaves this extra out when given null, in which case the item is
            // treated as not followed.
            val isFollow = intent.getBooleanExtra("isFollow", false)
            adapter.setAuthorFollowing(id, isFollow)
        }
        activity?.registerReceiver(authorInfoReceiver, IntentFilter("author_info_updated"))
    }

    private fun setupListeners() {

        // One animation bundle is built here and reused by every click handler below.
        val actionAnim = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_up, R.anim.slide_down).toBundle()

        this.pagerSRL.setOnRefreshListener(com.scwang.smartrefresh.layout.listener.OnRefreshListener {
            // A pull-to-refresh runs a first-page load with refresh set, then clears no-more-data.
            this.loadData(false, true)
            this.pagerSRL.resetNoMoreData()
        })

        // With loadMore set, loadData fetches the page after adapter.getLastId() and appends it.
        this.pagerSRL.setOnLoadMoreListener(com.scwang.smartrefresh.layout.listener.OnLoadMoreListener {
            this.loadData(true)
        })

        // The lambda's own type parameter hides the fragment's type field, so this compares the
        // clicked item's content type.
        adapter.setItemClickListener { id, type ->
            if (type == HomeType.ZANMSG.type) {
                val intent = Intent(context, ZanmsgActivity::class.java)
                intent.putExtra("id", id)
                this.startActivityForResult(intent, 995, actionAnim)
            } else if (type == HomeType.ARTICLE.type) {
                val intent = Intent(context, HomeBrowseDetailActivity::class.java)
                intent.putExtra("id", id)
                this.startActivityForResult(intent, 985, actionAnim)
            }
        }

        adapter.setRepostClickListener { position ->
            openRepostSource(position)
        }

        // For types -1 and 2 the Zans item's own type picks the screen; for other lists the
        // fragment's type is compared with the HomeType values, so nothing opens unless it equals
        // one of them.
        adapter.setCommentClickListener { position ->
            val item = adapter.getItem(position)
            if (type == -1 || type == 2) {
                val contentType = (item as Zans).type
                if (contentType == HomeType.ZANMSG.type) {
                    val intent = Intent(context, ZanmsgActivity::class.java)
                    intent.putExtra("id", item.origin.id)
                    this.startActivityForResult(intent, 995, actionAnim)
                } else if (contentType == HomeType.ARTICLE.type) {
                    val intent = Intent(context, HomeBrowseDetailActivity::class.java)
                    intent.putExtra("id", item.origin.id)
                    this.startActivityForResult(intent, 985, actionAnim)
                }
            } else {
                val origin = item as ZansOrigin
                if (type == HomeType.ZANMSG.type) {
                    val intent = Intent(context, ZanmsgActivity::class.java)
                    intent.putExtra("id", origin.id)
                    startActivityForResult(intent, 995, actionAnim)
                } else if (type == HomeType.ARTICLE.type) {
                    val intent = Intent(context, HomeBrowseDetailActivity::class.java)
                    intent.putExtra("id", origin.id)
                    startActivityForResult(intent, 985, actionAnim)
                }
            }
        }

        adapter.setShareClickListener { position ->
            repost(position)
        }

        adapter.setFollowClickListener { position ->
            toggleFollow(position)
        }

    }

    /**
     * The receivers are registered on the activity and outlive the view, so they are removed here
     * and not in onDestroyView.
     */
    override fun onDestroy() {
        super.onDestroy()
        publishReceiver?.let {
            activity?.unregisterReceiver(it)
        }
        authorInfoReceiver?.let {
            activity?.unregisterReceiver(it)
        }
    }

    fun isListAtBottom(): Boolean {
        // canScrollVertically(1) is false when the list cannot move further down, which also holds
        // for an empty list or one shorter than the screen.
        return !listRV.canScrollVertically(1)
    }

    /**
     * Opens the post that this item reposts, not the item itself.
     */
    private fun openRepostSource(position: Int) {
        val actionAnim = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_up, R.anim.slide_down).toBundle()
        var origin: ZansOrigin = if (type == -1 || type == 2) {
            val zans = adapter.getItem(position) as Zans
            zans.origin
        } else {
            adapter.getItem(position) as ZansOrigin
        }
        // An item with id 0 is skipped without opening anything.
        if (origin.id == 0L) {
            return
        }
        val repost = origin.repost_overview
        // This local shadows the fragment's type field; a null repost_overview makes it null, so
        // neither branch runs.
        val type = repost?.source_type

        if (type == ZanmsgRepostSource.ZANMSG.type) {
            val intent = Intent(context, ZanmsgActivity::class.java)
            intent.putExtra("id", repost?.id)
            startActivityForResult(intent, 995, actionAnim)
        } else if (type == ZanmsgRepostSource.ARTICLE.type) {
            val intent = Intent(context, HomeBrowseDetailActivity::class.java)
            intent.putExtra("id", repost?.id)
            startActivityForResult(intent, 985, actionAnim)
        }
    }

    private fun bindViews(view: View) {
        this.pagerSRL = view.findViewById(R.id.smart_list_pager)
        this.listRV = view.findViewById(R.id.smart_list)
        //解决更新item闪烁问题
        this.listRV.itemAnimator = null
        // The layout manager must be set before the adapter so the RecyclerView can lay items out.
        this.listRV.layoutManager = LinearLayoutManager(context)

        // The adapter receives the same type so it can tell Zans items from ZansOrigin items.
        adapter = HomeAdapter(ArrayList<Any>(), type ?: -1)
        this.listRV.adapter = adapter

        // A previous receiver is unregistered first so view recreation never stacks two "publish"
        // receivers on the activity.
        this.publishReceiver?.let { activity?.unregisterReceiver(it) }
        this.publishReceiver = PublishBroadcast()
        this.publishReceiver?.setListener {
            this.loadData(false, true)
        }
        activity?.registerReceiver(this.publishReceiver, IntentFilter("publish"))

        // Lists other than the feed turn off the pull gestures; for them further pages load only
        // when loadData is called from outside, which is reported through loadMoreListener.
        if (type != -1) {
            this.pagerSRL.setEnableRefresh(false)
            this.pagerSRL.setEnableLoadMore(false)
            this.pagerSRL.setNoMoreData(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // inflate view
        val view = inflater.inflate(R.layout.fragment_home_content, container, false)
        // Read before bindViews, which passes type to the adapter and uses it to turn off the
        // gestures.
        type = arguments?.getInt("type", -1) ?: -1
        // Without arguments this is null; if the key is missing getLong returns the -1 default.
        userId = arguments?.getLong("userId", -1)
        bindViews(view)
        setupListeners()
        // The first load has neither loadMore nor refresh set, so the feed branch may fall back to
        // an autoRefresh when it returns no data.
        loadData()
        registerAuthorInfoReceiver()
        return view
    }

    /**
     * Applies changes made on a detail or repost screen to the matching list item.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        CommonUtils.logInfo(requestCode.toString())
        if (resultCode == Activity.RESULT_OK) {
            // Only the two request codes used when opening those screens are handled; other
            // results are only logged.
            if (requestCode == 985 || requestCode == 995) {
                val id = data?.getLongExtra("id", 0)
                val action = data?.getStringExtra("action")
                // The count arrives as a string and is handed on unparsed; it is empty when the
                // extra is missing.
                val count = data?.getStringExtra("count") ?: ""
                CommonUtils.logInfo(action.toString())
                CommonUtils.logInfo(count)
                // A missing id defaults to 0 and is ignored. "unlike" reuses the "like" counter
                // with false, while "delete" rebuilds the list from the items whose id differs
                // from the returned one.
                if (id != null && id >0) {
                    when (action) {
                        "repost" -> adapter.updateCount(id, count, requestCode, "repost")
                        "like" -> adapter.updateCount(id, count, requestCode, "like", true)
                        "unlike" -> adapter.updateCount(id, count, requestCode, "like", false)
                        "comment" -> adapter.updateCount(id, count, requestCode, "comment")
                        "delete" -> adapter.setData(ArrayList((0 until adapter.itemCount - 1).filter { adapter.getItemId(it) != id }.map { adapter.getItem(it) }))
                    }
                    // The cached zans are cleared after any handled action so the next feed load
                    // does not reuse stale counts.
                    ArticleRepository.clearZans(context!!)
                }
            }
        }
    }

    /**
     * Branches on type to pick the repository call, and on loadMore to pick between appending a
     * page after adapter.getLastId() and loading the first page. An empty load-more page marks the
     * end of the list; types 0, 1 and 2 replace the list on a first-page load, while the feed
     * prepends. The refresh flag is forwarded to the repository call.
     */
    fun loadData(loadMore: Boolean = false, refresh: Boolean = false) {
        if (loadMore) {
            // PENDING is sent before the request, so a listener sees it even if the call fails.
            this.loadMoreListener?.invoke(LoadMoreStatus.PENDING.status)
        }
        // Type 0 lists one user's messages, 1 that user's published articles and 2 all zans; any
        // other value besides -1 loads nothing.
        if (type != -1) {
            if (type == 0) {
                if (loadMore) {
                    UserRepository.fetchZanMessages(
                        context!!,
                        userId!!,
                        refresh,
                        ok = { data ->
                            adapter.appendData(ArrayList(data))
                            if (data.size == 0) {
                                // An empty page ends paging: listeners get NOMOREDATA and the
                                // layout stops offering load-more until resetNoMoreData runs on a
                                // refresh.
                                this.loadMoreListener?.invoke(LoadMoreStatus.NOMOREDATA.status)
                                this.pagerSRL.finishLoadMoreWithNoMoreData()
                            } else {
                                this.loadMoreListener?.invoke(LoadMoreStatus.SUCCESS.status)
                                this.pagerSRL.finishLoadMore()
                            }
                       },
                        no = { err ->
                            this.pagerSRL.finishLoadMore()
                            if (err.second.isNotEmpty()) {
                                DialogUtils.showToast(context!!, err.second)
                            } else {
                                if (!DialogUtils.handleErrorCode(context, err.first)) {
                                    DialogUtils.showToast(context!!, "获取失败：" + err.first)
                                }
                            }
                        },
                        maxId = adapter.getLastId()
                    )

                } else {
                    // A first-page load replaces the adapter's contents instead of appending.
                    UserRepository.fetchZanMessages(
                        context!!,
                        userId!!,
                        refresh,
                        ok = { data ->
                            adapter.setData(ArrayList(data))
                            this.pagerSRL.finishRefresh(true)
                        },
                        no = { err ->
                            this.pagerSRL.finishRefresh()
                            if (err.second.isNotEmpty()) {
                                DialogUtils.showToast(context!!, err.second)
                            } else {
                                if (!DialogUtils.handleErrorCode(context, err.first)) {
                                    DialogUtils.showToast(context!!, "获取失败：" + err.first)
                                }
                            }
                        }
                    )
                }
            } else if (type == 1) {
                if (loadMore) {
                    // Same paging flow as type 0, with the user's published articles as the
                    // source.
                    UserRepository.fetchPublishedArticles(
                        context!!,
                        userId!!,
                        refresh,
                        ok = { data ->
                            adapter.appendData(ArrayList(data))
                            if (data.size == 0) {
                                this.loadMoreListener?.invoke(LoadMoreStatus.NOMOREDATA.status)
                                this.pagerSRL.finishLoadMoreWithNoMoreData()
                            } else {
                                this.loadMoreListener?.invoke(LoadMoreStatus.SUCCESS.status)
                                this.pagerSRL.finishLoadMore()
                            }
                       },
                        no = { err ->
                            this.pagerSRL.finishLoadMore()
                            if (err.second.isNotEmpty()) {
                                DialogUtils.showToast(context!!, err.second)
                            } else {
                                if (!DialogUtils.handleErrorCode(context, err.first)) {
                                    DialogUtils.showToast(context!!, "获取失败：" + err.first)
                                }
                            }
                        },
                        maxId = adapter.getLastId()
                    )

                } else {
                    UserRepository.fetchPublishedArticles(
                        context!!,
                        userId!!,
                        refresh,
                        ok = { data ->
                            adapter.setData(ArrayList(data))
                            this.pagerSRL.finishRefresh(true)
                        },
                        no = { err ->
                            this.pagerSRL.finishRefresh()
                            if (err.second.isNotEmpty()) {
                                DialogUtils.showToast(context!!, err.second)
                            } else {
                                if (!DialogUtils.handleErrorCode(context, err.first)) {
                                    DialogUtils.showToast(context!!, "获取失败：" + err.first)
                                }
                            }
                        }
                    )
                }
            } else if (type == 2) {
                if (loadMore) {
                    // Unlike types 0 and 1, this call takes no user id.
                    UserRepository.fetchAllZans(
                        context!!,
                        refresh,
                        ok = { data ->
                            adapter.appendData(ArrayList(data))
                            if (data.size == 0) {
                                this.loadMoreListener?.invoke(LoadMoreStatus.NOMOREDATA.status)
                                this.pagerSRL.finishLoadMoreWithNoMoreData()
                            } else {
                                this.loadMoreListener?.invoke(LoadMoreStatus.SUCCESS.status)
                                this.pagerSRL.finishLoadMore()
                            }
                       },
                        no = { err ->
                            this.pagerSRL.finishLoadMore()
                            if (err.second.isNotEmpty()) {
                                DialogUtils.showToast(context!!, err.second)
                            } else {
                                if (!DialogUtils.handleErrorCode(context, err.first)) {
                                    DialogUtils.showToast(context!!, "获取失败：" + err.first)
                                }
                            }
                        },
                        maxId = adapter.getLastId()
                    )

                } else {
                    UserRepository.fetchAllZans(
                        context!!,
                        refresh,
                        ok = { data ->
                            adapter.setData(ArrayList(data))
                            this.pagerSRL.finishRefresh(true)
                        },
                        no = { err ->
                            this.pagerSRL.finishRefresh()
                            if (err.second.isNotEmpty()) {
                                DialogUtils.showToast(context!!, err.second)
                            } else {
                                if (!DialogUtils.handleErrorCode(context, err.first)) {
                                    DialogUtils.showToast(context!!, "获取失败：" + err.first)
                                }
                            }
                        }
                    )
                }
            }
        } else {
            if (loadMore) {
                // The feed's load-more always passes false for refresh, whatever the caller gave.
                ArticleRepository.loadZans(
                    context!!,
                    false,
                    ok = { data ->
                        adapter.appendData(ArrayList(data))
                        if (data.size == 0) {
                            this.loadMoreListener?.invoke(LoadMoreStatus.NOMOREDATA.status)
                            this.pagerSRL.finishLoadMoreWithNoMoreData()
                        } else {
                            this.loadMoreListener?.invoke(LoadMoreStatus.SUCCESS.status)
                            this.pagerSRL.finishLoadMore()
                        }
                    },
                    no = { err ->
                        this.pagerSRL.finishLoadMore()
                        if (err.second.isNotEmpty()) {
                            DialogUtils.showToast(context!!, err.second)
                        } else {
                            if (!DialogUtils.handleErrorCode(context, err.first)) {
                                DialogUtils.showToast(context!!, "获取失败：" + err.first)
                            }
                        }
                    },
                    maxId = adapter.getLastId()
                )
            } else {
                // The feed's first page is prepended, so new items are added above those already
                // shown instead of replacing them.
                ArticleRepository.loadZans(context!!,
                                                    refresh,
                                                    ok = { data ->
                                                        adapter.prependData(ArrayList(data))
                                                        this.pagerSRL.finishRefresh(true)
                                                        if (data.size == 0 && !refresh) {
                                                            // An empty non-refresh result triggers autoRefresh,
                                                            // which runs the refresh listener and calls
                                                            // loadData(false, true); because that call has
                                                            // refresh set, an empty result there does not
                                                            // trigger it again.
                                                            this.pagerSRL.autoRefresh()
                                                        }
                                                    },
                                                    no = { err ->
                                                        this.pagerSRL.finishRefresh()
                                                        if (err.second.isNotEmpty()) {
                                                            DialogUtils.showToast(context!!, err.second)
                                                        } else {
                                                            if (!DialogUtils.handleErrorCode(context, err.first)) {
                                                                DialogUtils.showToast(context!!, "获取失败：" + err.first)
                                                            }
                                                        }
                                                    })
            }
        }
    }

    /**
     * Sends the "author_info_updated" broadcast that authorInfoReceiver and other registered lists
     * listen for; a null isFollow leaves the flag out.
     */
    private fun sendAuthorInfo(userId: Long, isFollow: Boolean?) {
        val intent = Intent("author_info_updated")
        intent.putExtra("id", userId)
        isFollow?.let {
            intent.putExtra("isFollow", it)
        }
        activity?.sendBroadcast(intent)
    }

    /**
     * Set by the host so it can show paging progress with the statuses loadData reports.
     */
    fun setOnLoadMoreListener(listener: (Int) -> Unit) {
        this.loadMoreListener = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
