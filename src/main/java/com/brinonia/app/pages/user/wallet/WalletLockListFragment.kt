/*
 * Loads the user's locks from WalletRepository into a LockAdapter list inside a
 * SmartRefreshLayout. onCreateView sets up the views, then the listeners, then the first load, and
 * each later pull or load-more calls requestLocks again. The refresh path replaces the adapter
 * data with a cursor of 0, and the load-more path appends using adapter.latestId as the cursor.
 * Both paths handle errors the same way, through a message or an error code.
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
import com.brinonia.app.util.DialogUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class WalletLockListFragment: BaseFragment2() {
    /**
     * These are assigned in initViews, which must run before initListeners and requestLocks
     * because both use them.
     */
    private lateinit var pagerSRL: SmartRefreshLayout
    private lateinit var listRV: RecyclerView
    private lateinit var adapter: LockAdapter
    private fun initListeners() {
        pagerSRL.setOnRefreshListener {
            // A pull passes refresh as true, while the first load from onCreateView passes false.
            requestLocks(true)
            // The header or footer is closed as soon as the request starts, not when it answers.
            pagerSRL.closeHeaderOrFooter()
        }
        pagerSRL.setOnLoadMoreListener {
            requestLocks(true, true)
            pagerSRL.closeHeaderOrFooter()
        }
    }

    private fun initViews(view: View) {
        pagerSRL = view.findViewById(R.id.smart_list_pager)
        listRV = view.findViewById(R.id.smart_list)
        listRV.layoutManager = LinearLayoutManager(context)
        adapter = LockAdapter(arrayListOf())
        listRV.adapter = adapter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.frag_wallet_locks, container, false)
        initViews(view)
        initListeners()
        // This first load uses the replace path with refresh set to false.
        requestLocks()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun requestLocks(refresh: Boolean = false, more: Boolean = false) {
        if(more) {
            // 加载更多
            WalletRepository.fetchLocks(context, refresh, { logs ->
                adapter.appendLocks(logs)
                // An empty page marks the end, so the footer switches to its no-more-data state.
                if(logs.size == 0) {
                    pagerSRL.finishLoadMoreWithNoMoreData()
                } else {
                    pagerSRL.finishLoadMore()
                }
            }, { error ->
                pagerSRL.finishLoadMore()
                // The fragment may be detached by the time the callback runs, and then no toast is
                // shown.
                if (context == null) return@fetchLocks
                // A non-empty message is shown as is. Otherwise DialogUtils gets the code, and if
                // it returns false a generic toast shows the code.
                if(error.second.isNotEmpty()) {
                    DialogUtils.showToast(context!!, error.second)
                } else {
                    if (!DialogUtils.handleErrorCode(
                            context!!,
                            error.first
                        )
                    ) {
                        DialogUtils.showToast(context!!, "获取失败：${error.first}")
                    }
                }
            }, adapter.latestId)
        } else {
            // 新拉刷新
            WalletRepository.fetchLocks(context, refresh, { logs ->
                adapter.setData(logs)
                // Load-more is switched back on after every successful replace.
                pagerSRL.setEnableLoadMore(true)
            }, { error ->
                pagerSRL.finishRefresh()
                if (context == null) return@fetchLocks
                if(error.second.isNotEmpty()) {
                    DialogUtils.showToast(context!!, error.second)
                } else {
                    if (!DialogUtils.handleErrorCode(context!!, error.first)) {
                        DialogUtils.showToast(context!!, "获取失败：${error.first}")
                    }
                }
            }, 0L)
        }
    }
}
