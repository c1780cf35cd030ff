/*
 * Shows the user's conversations in a pull-to-refresh list and opens a conversation screen when an
 * item is tapped. onCreateView binds the views, starts the first load, wires the listeners, then
 * registers a receiver so that each "news_count_update" broadcast reloads the list. onDestroyView
 * unregisters that receiver. Every load goes through MessageRepository and ends the refresh
 * indicator with success or failure.
 */
package com.brinonia.app.pages.news

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brinonia.app.R
import com.brinonia.app.api.MessageRepository
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.broadcasts.NotificationBroadcast
import com.brinonia.app.models.ConversationItem
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class NewsConversationsFragment : BaseFragment2() {

    private lateinit var conversationAdapter: ConversationListAdapter
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private var notificationBroadcast: NotificationBroadcast? = null
    private lateinit var pagerRefreshLayout: SmartRefreshLayout
    private lateinit var conversationList: RecyclerView

    /**
     * The receiver is registered on the hosting activity, so it must be unregistered from that
     * same activity in onDestroyView.
     */
    private fun registerNewsReceiver() {
        notificationBroadcast = NotificationBroadcast()
        val notificationReceiver = notificationBroadcast ?: return
        notificationReceiver.setListener {
            loadConversations()
        }
        val intentFilter = IntentFilter("news_count_update")
        activity?.registerReceiver(notificationReceiver, intentFilter)
    }

    private fun loadConversations() {
        val userToken = PrefsStore.getString(context, "token")
        // When no token is stored, no request is made and the adapter keeps its current data.
        if (userToken.isNotEmpty()) {
            val requestContext = context ?: return
            MessageRepository.loadConversations(requestContext,
                { conversations ->
                    this.conversationAdapter.setData(conversations)
                    this.pagerRefreshLayout.finishRefresh(true)
                },
                { errorInfo ->
                    this.pagerRefreshLayout.finishRefresh(false)
                    // If the fragment is no longer attached when the failure arrives, the refresh
                    // is still finished but no message is shown.
                    val ctx = this.context ?: return@loadConversations
                    // A non-empty error text takes precedence over the code. Otherwise
                    // handleErrorCode gets the code, and the generic toast with the code is shown
                    // only when it returns false.
                    if (errorInfo.second.isNotEmpty()) {
                        DialogUtils.showToast(ctx, errorInfo.second)
                        return@loadConversations
                    }
                    if (!DialogUtils.handleErrorCode(ctx, errorInfo.first)) {
                        DialogUtils.showToast(ctx, "获取失败：${errorInfo.first}")
                    }
                }
            )
        }
    }

    private fun setListeners() {
        this.pagerRefreshLayout.setOnRefreshListener {
            this.loadConversations()
        }
        // The click handler passes the conversation id plus the other user's id and nickname.
        // Those two extras are null when the item has no user.
        this.conversationAdapter.itemClickListener = { item ->
            val intent = Intent(this.context, NewsConversationsActivity::class.java)
            intent.putExtra("id", item.id)
            intent.putExtra("targetId", item.user?.user_id)
            intent.putExtra("targetName", item.user?.nickname)
            this.activity?.startActivity(intent)
        }
    }

    private fun bindViews(view: View) {
        this.conversationList = view.findViewById(R.id.smart_list)
        this.pagerRefreshLayout = view.findViewById(R.id.smart_list_pager)
        val dataList = ArrayList<ConversationItem>()
        this.conversationAdapter = ConversationListAdapter(dataList)
        this.layoutManager = LinearLayoutManager(this.context)
        this.conversationList.layoutManager = this.layoutManager
        this.conversationList.adapter = this.conversationAdapter
        // Only pull-to-refresh is enabled, and each load replaces the whole list through setData.
        this.pagerRefreshLayout.setEnableLoadMore(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.include_list_layout, container, false)
        bindViews(rootView)
        // The first load runs after bindViews because its callbacks use the adapter and refresh
        // layout, which are lateinit.
        loadConversations()
        setListeners()
        registerNewsReceiver()
        return rootView
    }

    override fun onDestroyView() {
        notificationBroadcast?.let { activity?.unregisterReceiver(it) }
        // Clearing the reference keeps a second onDestroyView from unregistering the same receiver
        // again.
        notificationBroadcast = null
        super.onDestroyView()
    }
}
