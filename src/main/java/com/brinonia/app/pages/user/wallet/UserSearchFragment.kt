/*
 * Runs a user search for the wallet transfer screen and hands the chosen user back to the host
 * activity. Each search goes through the refresh layout: the submit button and pull-to-refresh
 * call requestUsers(false), which replaces the list, and load-more calls requestUsers(true), which
 * appends. The cursor field carries the paging position between these calls. Tapping a result
 * writes it into the host WalletTransferActivity and moves its pager forward.
 */
package com.brinonia.app.pages.user.wallet

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.SearchService
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.models.AuthorInfo
import com.brinonia.app.models.Search
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.CommonUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import java.util.ArrayList

class UserSearchFragment : BaseFragment2() {

    private lateinit var searchEditText: EditText
    private lateinit var submitText: TextView
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var resultList: RecyclerView

    private lateinit var adapter: AuthorListAdapter

    /**
     * Paging token from the last successful response. Only load-more sends it back, and a fresh
     * search overwrites it.
     */
    private var cursor = ""

    /**
     * Views must be bound before setupListeners runs, because the listeners capture the lateinit
     * fields.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_user_search, parent, false)

        bindViews(root)

        setupListeners()

        return root
    }

    private fun bindViews(root: View) {
        searchEditText = root.findViewById(R.id.transfer_search_edit)
        val cleanImage = root.findViewById<ImageView>(R.id.transfer_search_clear)
        submitText = root.findViewById(R.id.transfer_search_submit)
        val resultTip = root.findViewById<TextView>(R.id.transfer_search_result_tip)
        refreshLayout = root.findViewById(R.id.transfer_search_user_list_pager)
        resultList = root.findViewById(R.id.transfer_search_user_list)
        adapter = AuthorListAdapter(ArrayList<AuthorInfo>())
        resultList.layoutManager = LinearLayoutManager(context)
        resultList.adapter = adapter
    }

    private fun setupListeners() {
        // If the fragment is not attached, it returns early and no listeners are registered, so
        // the screen stays inert.
        context ?: return

        // Submitting starts a refresh instead of calling requestUsers directly, so every search
        // shows the header and passes the empty-keyword check.
        submitText.setOnClickListener { refreshLayout.autoRefresh() }

        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                // The refresh must be finished here, or the header would keep spinning with no
                // request running.
                if (searchEditText.text.isEmpty()) {
                    DialogUtils.showToast(context, "请输入关键词")
                    refreshLayout.finishRefresh()
                    return
                }
                requestUsers(false)
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                if (searchEditText.text.isEmpty()) {
                    DialogUtils.showToast(context, "请输入关键词")
                    refreshLayout.finishLoadMore()
                    return
                }
                requestUsers(true)
            }
        })

        // This assumes the host is a WalletTransferActivity; any other host makes the cast throw.
        // The picked user is stored first, then the pager moves to page 1.
        adapter.setItemClickListener { pos ->
            (activity as WalletTransferActivity).apply {
                transferTarget = adapter.getItem(pos)
                pagerNSVP.setCurrentItem(1)
                CommonUtils.logInfo(transferTarget.toString())
            }
        }
    }

    /**
     * If isLoaderMore is true, the next page for the current cursor is appended. Otherwise the
     * search restarts without a cursor and the list is replaced.
     */
    private fun requestUsers(isLoaderMore: Boolean) {
        if (isLoaderMore) {
            SearchService.searchByType(context!!,
                    true,
                    ok = { users, nextCursor ->
                        cursor = nextCursor
                        adapter!!.addItems(users as ArrayList<AuthorInfo>)
                        if (users.size > 0) {
                            // A non-empty page keeps load-more enabled. For example, 0 users means
                            // the end was reached, so the footer shows no more data.
                            refreshLayout.finishLoadMore(true)
                        } else {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        }
                    },
                    no = {
                        refreshLayout.finishLoadMore(false)
                        if (context == null) return@searchByType
                        if (it.second.isNotEmpty()) {
                            // A server message is shown as given. Otherwise handleErrorCode gets
                            // the code first, and a generic toast with the code appears only if it
                            // returns false.
                            DialogUtils.showToast(context!!, it.second)
                        } else if (!DialogUtils.handleErrorCode(context!!, it.first)) {
                            DialogUtils.showToast(context!!, "获取失败：${it.first}")
                        }
                    },
                    searchEditText.text.toString(), Search.USER.type, cursor)
        } else {
            // This closes any open footer so a load-more still in progress does not overlap the
            // new search.
            refreshLayout.closeHeaderOrFooter()
            // No cursor is passed, so results start again from the beginning. The returned cursor
            // then sets where the next load-more continues.
            SearchService.searchByType(context!!,
                    true,
                    ok = { users, nextCursor ->
                        cursor = nextCursor
                        adapter!!.setItems(users as ArrayList<AuthorInfo>)
                        refreshLayout.finishRefresh(true)
                    },
                    no = {
                        refreshLayout.finishRefresh(false)
                        if (context == null) return@searchByType
                        if (it.second.isNotEmpty()) {
                            // This uses the same error handling as load-more, except that the
                            // failed refresh is finished instead.
                            DialogUtils.showToast(context!!, it.second)
                        } else if (!DialogUtils.handleErrorCode(context!!, it.first)) {
                            DialogUtils.showToast(context!!, "获取失败：${it.first}")
                        }
                    },
                    searchEditText.text.toString(), Search.USER.type)
        }
    }
}
