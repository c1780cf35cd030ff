/*
 * Shows the user's wallet unlock records with pull-to-refresh and load-more paging, backed by
 * UnlockAdapter. onCreateView binds the views, attaches listeners and starts the first load, in
 * that order, because the listeners need the adapter that bindViews creates. loadUnlocks either
 * replaces the list or appends to it, using the adapter's last id as a cursor. Cancelling a record
 * sends a DELETE request and then marks the row cancelled locally.
 */
package com.brinonia.app.pages.user.wallet

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brinonia.app.R
import com.brinonia.app.api.WalletRepository
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class UnlockListFragment : BaseFragment2() {
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var listRecyclerView: RecyclerView
    private lateinit var adapter: UnlockAdapter


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_common_unlock_list, container, false)

        bindViews(view)
        setupListeners()
        // The first load uses refresh = false and append = false, so it replaces the list with
        // cursor 0L.
        loadUnlocks()
        return view
    }

    private fun bindViews(view: View) {
        refreshLayout = view.findViewById(R.id.smart_list_pager)
        listRecyclerView = view.findViewById(R.id.smart_list)
        listRecyclerView.layoutManager = LinearLayoutManager(context)
        adapter = UnlockAdapter(arrayListOf())
        listRecyclerView.adapter = adapter
    }

    private fun setupListeners() {
        refreshLayout.setOnLoadMoreListener {
            // Load-more passes append = true, so the request uses the adapter's last item id as
            // its cursor.
            loadUnlocks(true, true)
            refreshLayout.closeHeaderOrFooter()
        }

        refreshLayout.setOnRefreshListener {
            loadUnlocks(true, false)
            refreshLayout.closeHeaderOrFooter()
        }

        adapter.setOnCancelListener { position ->
            ApiClient.deleteJson(context, "/wallet/user/assets/unlock/${adapter.getItemId(position)}",
                    { result ->
                        adapter.cancelUnlock(position)
                        // On success only the local row changes: status becomes 1 and that
                        // position is rebound, with no reload of the list.
                        DialogUtils.showToast(context, "取消成功")
                    }, { (errCode, errMessage) ->
                if (errMessage.length > 0) {
                    DialogUtils.showToast(context, errMessage)
                } else if (!DialogUtils.handleErrorCode(context, errCode)) {
                    DialogUtils.showToast(context, "取消失败：$errCode")
                }
            }
            )
        }
    }

    private fun loadUnlocks(refresh: Boolean = false, append: Boolean = false) {
        // Appending sends the last item id as the cursor and adds the results to the end, while
        // any other call sends 0L and replaces the whole list.
        if (append) {
            WalletRepository.fetchUnlocks(context, refresh, { list ->
                adapter.appendItems(list)
                // An empty page means the end of the data, so load-more is closed with
                // no-more-data. Any other result leaves load-more available.
                if (list.size == 0) {
                    refreshLayout.finishLoadMoreWithNoMoreData()
                } else {
                    refreshLayout.finishLoadMore()
                }
            }, { err ->
                refreshLayout.finishLoadMore()
                // The loading state is finished first, and the toasts are skipped if the fragment
                // no longer has a context.
                if (context == null) return@fetchUnlocks
                // Errors are reported in a fixed order: the server message if there is one, then
                // the shared error-code handler, and a generic message with the code only if that
                // handler returns false.
                if (err.second.isNotEmpty()) {
                    DialogUtils.showToast(context!!, err.second)
                } else if (!DialogUtils.handleErrorCode(context!!, err.first)) {
                    DialogUtils.showToast(context!!, "获取失败：${err.first}")
                }
            }, adapter.getLastItemId())
        } else {
            WalletRepository.fetchUnlocks(context, refresh, { list ->
                adapter.setItems(list)
                refreshLayout.finishRefresh(true)
            }, { err ->
                refreshLayout.finishRefresh()
                if (context == null) return@fetchUnlocks
                if (err.second.isNotEmpty()) {
                    DialogUtils.showToast(context!!, err.second)
                } else if (!DialogUtils.handleErrorCode(context!!, err.first)) {
                    DialogUtils.showToast(context!!, "获取失败：${err.first}")
                }
            }, 0L)
        }
    }
}
