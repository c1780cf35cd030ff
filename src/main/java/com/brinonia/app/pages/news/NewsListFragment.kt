/*
 * Shows one paged list of reposts, comments or likes, picked by the "type" argument, inside a
 * SmartRefreshLayout. onCreateView reads the type, builds the RecyclerView and adapter, runs a
 * first load and then binds the pull-to-refresh and load-more listeners. Each load goes through
 * MessageRepository: it replaces the items on refresh, appends after the adapter's last id on
 * load-more, and shows errors as toasts. After a load, and whenever the page becomes visible, it
 * reads the cached notification summary and sends a read-all PUT for its type.
 */
package com.brinonia.app.pages.news

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brinonia.app.R
import com.brinonia.app.api.MessageRepository
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.models.NewsItem
import com.brinonia.app.models.NewsSummary
import com.brinonia.app.services.NotificationService
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CacheStore
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class NewsListFragment : BaseFragment2() {
    /**
     * Selects the list: 0 reposts, 1 comments, 2 likes; any other value makes loadData do nothing,
     * not even a read-all request.
     */
    private var type: Int = 0;
    private var cacheStore: CacheStore? = null;
    private lateinit var recyclerView: RecyclerView
    private var summary: NewsSummary? = null;
    private lateinit var refreshLayout: SmartRefreshLayout
    /**
     * Stays false until setUserVisibleHint reports the page visible, so a load while hidden sends no read-all
     * request.
     */
    private var visible: Boolean = false;
    /**
     *  适配器对象
     */
    private lateinit var adapter: NewsItemAdapter

    private lateinit var layoutManager: RecyclerView.LayoutManager
    private val gson = com.google.gson.Gson();
    /**
     * Summary JSON read from CacheStore under "notification" on each markNotificationsRead call.
     */
    private var notificationJson: String? = "";

    /**
     * RecyclerView的数据加载
     */
    private fun loadData(refresh: Boolean, loadMore: Boolean) {
        val token = PrefsStore.getString(context,"token");
        // With an empty token, no list request and no read-all request is made.
        if(token.length<=0){
            return;
        }
        when (type) {
            0 -> {
                loadReposts(refresh, loadMore);
            }
            1 -> {
                loadComments(refresh, loadMore);
            }
            2 -> {
                loadLikes(refresh, loadMore);
            }
            else -> return
        }
        // Runs as soon as the load call returns, without waiting for its success or error
        // callback.
        markNotificationsRead();
    }


    private fun markNotificationsRead() {
        // Read-all requests are sent only while the page, and the news page holding it, is visible.
        if (!visible || parentFragment?.userVisibleHint == false) {
            return;
        };

        // If cacheStore is still null this is null; Gson then yields null, and a parse failure
        // also leaves summary null, so the read-all request is sent.
        notificationJson = cacheStore?.get("notification")

        summary = null;
        try {
            summary = gson.fromJson(notificationJson, NewsSummary::class.java!!)
        }catch (ignored: Throwable){}
        // The request goes out when the count for this type is positive or the summary is unknown;
        // for example type 1 with msg_comment 0 sends nothing, and msg_comment 3 sends a PUT to
        // /msg/comments/read_all.
        when (type) {
            0 -> {
                if (summary == null || summary!!.msg_repost > 0) {
                    markAsRead("/msg/reposts/read_all");
                }
            }
            1 -> {
                if (summary == null || summary!!.msg_comment > 0) {
                    markAsRead("/msg/comments/read_all");
                }
            }
            2 -> {
                if (summary == null || summary!!.msg_like > 0) {
                    markAsRead("/msg/likes/read_all");
                }
            }
        }

    }

    /**
     * 加载监听
     */
    private fun bindRefreshListeners() {
        // The listeners pass refresh=true, while the first load in onCreateView passes false.
        refreshLayout.setOnRefreshListener(OnRefreshListener { loadData(true,false) })
        // Load-more keeps the current items and asks for the page after adapter.getLastId().
        refreshLayout.setOnLoadMoreListener(OnLoadMoreListener { loadData(true,true) })
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        try {
            // The hint is read back after super so the field matches the fragment's own state;
            // this can run before onCreateView, and then markAsRead skips the request while no
            // context is attached.
            visible = userVisibleHint;
            if (userVisibleHint) {
                markNotificationsRead();
            }
        }catch (ex:Exception){
            ex.printStackTrace();
        }
    }

    /**
     * 视图初始化
     */
    private fun initViews(view: View) {
        // Must run before any load, since the loaders and their callbacks use the lateinit adapter
        // and refreshLayout.
        recyclerView = view.findViewById(R.id.smart_list) as RecyclerView
        refreshLayout = view.findViewById(R.id.smart_list_pager) as SmartRefreshLayout
        val items: ArrayList<NewsItem> = arrayListOf()
        adapter = NewsItemAdapter(items, this.type)
        layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    private fun loadReposts(refresh: Boolean, loadMore: Boolean) {
        if(loadMore){
            // Uses the last shown id as the cursor; the success lambda's parameter shadows the
            // adapter field, so this.adapter is the list view's adapter.
            MessageRepository.loadReposts(
                context!!,
                adapter.getLastId(),
                refresh,
                { adapter ->
                    this.adapter.appendItems(adapter)
                    // An empty page marks the end, so the footer stops offering load-more.
                    if (adapter.size == 0) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout.finishLoadMore()
                    }
                },
                {
                    refreshLayout.finishLoadMore()
                    // The error pair holds a code and a message; a non-empty message is toasted,
                    // otherwise handleErrorCode gets the code and, if it returns false, the empty
                    // message is toasted anyway.
                    if (it.second.isNotEmpty()) {
                        DialogUtils.showToast(context!!, it.second)
                    } else if (!DialogUtils.handleErrorCode(context!!, it.first)) {
                        DialogUtils.showToast(context!!, it.second)
                    }
                })
        }else{
            // A refresh asks from id 0 and replaces the whole list with setItems.
            MessageRepository.loadReposts(
                context!!,
                0,
                refresh,
                { adapter ->
                    this.adapter.setItems(adapter)
                    refreshLayout.finishRefresh(true);
                },
                {
                    refreshLayout.finishRefresh()
                    if (it.second.isNotEmpty()) {
                        DialogUtils.showToast(context!!, it.second)
                    } else if (!DialogUtils.handleErrorCode(context!!, it.first)) {
                        DialogUtils.showToast(context!!, it.second)
                    }
                })
        }
    }

    /**
     * 创建视图
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_news_list, container, false)
        // Without arguments the page falls back to type 0, reposts.
        type = arguments?.getInt("type") ?: 0;
        cacheStore = CacheStore.getInstance(context!!);
        initViews(view);
        // Runs before the listeners are bound, so the first load comes from view creation and not
        // from a gesture.
        loadData(false,false);
        bindRefreshListeners();
        return view;
    }

    private fun loadLikes(refresh: Boolean, loadMore: Boolean) {
        if(loadMore){
            // Same flow as loadReposts: cursor from the last id, append on success, no-more-data
            // footer on an empty page.
            MessageRepository.loadLikes(
                context!!,
                adapter.getLastId(),
                refresh,
                { adapter ->
                    this.adapter.appendItems(adapter)
                    if (adapter.size == 0) {
                        refreshLayout!!.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout!!.finishLoadMore()
                    }
                },
                {
                    refreshLayout!!.finishLoadMore()
                    if (it.second.isNotEmpty()) {
                        DialogUtils.showToast(context!!, it.second)
                    } else if (!DialogUtils.handleErrorCode(context!!, it.first)) {
                        DialogUtils.showToast(context!!, it.second)
                    }
                })
        }else{
            // Refresh path for likes: id 0, then setItems replaces the list before the refresh is
            // finished.
            MessageRepository.loadLikes(
                context!!,
                0,
                refresh,
                { adapter ->
                    this.adapter.setItems(adapter)
                    refreshLayout.finishRefresh(true);
                },
                {
                    refreshLayout.finishRefresh()
                    if (it.second.isNotEmpty()) {
                        DialogUtils.showToast(context!!, it.second)
                    } else if (!DialogUtils.handleErrorCode(context!!, it.first)) {
                        DialogUtils.showToast(context!!, it.second)
                    }
                })
        }
    }

    private fun loadComments(refresh: Boolean, loadMore: Boolean) {
        if(loadMore){
            // Same load-more flow; here the lambda's parameter is named it, so adapter means the
            // field.
            MessageRepository.loadComments(
                context!!,
                adapter.getLastId(),
                refresh,
                { it ->
                    adapter.appendItems(it)
                    if (it.size == 0) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout.finishLoadMore()
                    }
                },
                {
                    refreshLayout.finishLoadMore()
                    if (it.second.isNotEmpty()) {
                        DialogUtils.showToast(context!!, it.second)
                    } else if (!DialogUtils.handleErrorCode(context!!, it.first)) {
                        DialogUtils.showToast(context!!, it.second)
                    }
                });
        }else{
            MessageRepository.loadComments(
                context!!,
                0,
                refresh,
                { it ->
                    refreshLayout.finishRefresh(true);
                    adapter.setItems(it)
                },
                {
                    refreshLayout.finishRefresh()
                    if (it.second.isNotEmpty()) {
                        DialogUtils.showToast(context!!, it.second)
                    } else if (!DialogUtils.handleErrorCode(context!!, it.first)) {
                        DialogUtils.showToast(context!!, it.second)
                    }
                });
        }
    }

    /**
     * 标记已读
     */
    private fun markAsRead(url:String) {
        // Without an attached context no request is made and nothing is shown.
        if (context != null) {
            ApiClient.putJson(
                context!!,
                url,
                mapOf<String, String>(),
                {
                    // On success it asks NotificationService for a new summary and clears this
                    // type's cached news through MessageRepository.
                    NotificationService.requestSummary(context!!);
                    MessageRepository.clearNewsCache(context!!, type);

                },
                {
                    // Errors are shown the same way as in the loaders: the message first, then
                    // handleErrorCode for the code.
                    if (it.second.isNotEmpty()) {
                        DialogUtils.showToast(context!!, it.second)
                    } else if (!DialogUtils.handleErrorCode(context!!, it.first)) {
                        DialogUtils.showToast(context!!, it.second)
                    }
                }
            )
        }
    }
}
