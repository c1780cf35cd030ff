/*
 * Lists votes from UserRepository.fetchVotes, filtered by a status integer read from the fragment
 * arguments, in a RecyclerView inside a SmartRefreshLayout. onCreateView sets up the views, then
 * the listeners, then starts the first load, so the adapter and refreshLayout must exist before
 * any callback uses them. Pull-to-refresh replaces the adapter's list. Load-more appends the next
 * page, using the adapter's last id as the cursor. Tapping a vote sends the user to a detail
 * screen or shows a toast, depending on the vote's status.
 */
package com.brinonia.app.pages.user

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brinonia.app.R
import com.brinonia.app.adapter.VoteAdapter
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.models.UserVote
import com.brinonia.app.pages.home.HomeBrowseDetailActivity
import com.brinonia.app.pages.home.VoteDetailActivity
import com.brinonia.app.util.DialogUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class UserVoteFragment : BaseFragment2() {
    /**
     * Filter passed to every fetch. It comes from the "status" argument and is 0 when that
     * argument is absent.
     */
    private var status = 0
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var listRecycler: RecyclerView
    private lateinit var adapter: VoteAdapter
    private fun initListeners() {
        this.refreshLayout.setOnLoadMoreListener(object : com.scwang.smartrefresh.layout.listener.OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: com.scwang.smartrefresh.layout.api.RefreshLayout) {
                // forceLoad true and appendMode true: this requests the page after the adapter's
                // last id and appends it to the list.
                loadData(true, true)
                // Runs after loadData returns and clears any earlier no-more-data state on the
                // layout.
                this@UserVoteFragment.refreshLayout.resetNoMoreData()
            }
        })
        this.refreshLayout.setOnRefreshListener(object : com.scwang.smartrefresh.layout.listener.OnRefreshListener {
            override fun onRefresh(refreshLayout: com.scwang.smartrefresh.layout.api.RefreshLayout) {
                // Reloads from the start with forceLoad true and replaces the whole list.
                loadData(true, false)
            }
        })
        this.adapter.setOnVoteClick(object : Function2<Long, Int, Unit> {
            override fun invoke(voteId: Long, voteStatus: Int) {
                var intent: Intent
                // Status 0 opens the voting screen. Statuses 1 and 3 open the browse detail with
                // showVoteResult set. Status 2 and any other value only show a toast. Each branch
                // uses context!!, which throws if the fragment is detached when the tap arrives.
                when (voteStatus) {
                    0 -> {
                        intent = Intent(context!!, VoteDetailActivity::class.java)
                        intent.putExtra("id", voteId)
                        startActivity(intent)
                    }
                    1 -> {
                        intent = Intent(context!!, HomeBrowseDetailActivity::class.java)
                        intent.putExtra("id", voteId)
                        intent.putExtra("showVoteResult", true)
                        startActivity(intent)
                    }
                    2 -> DialogUtils.showToast(context!!, "该文章已被删除")
                    3 -> {
                        intent = Intent(context!!, HomeBrowseDetailActivity::class.java)
                        intent.putExtra("id", voteId)
                        intent.putExtra("showVoteResult", true)
                        startActivity(intent)
                    }
                    else -> DialogUtils.showToast(context!!, "该文章已被冻结")
                }
            }
        })
    }

    private fun initViews(view: View) {
        this.refreshLayout = view.findViewById<SmartRefreshLayout>(R.id.smart_list_pager)
        this.listRecycler = view.findViewById<RecyclerView>(R.id.smart_list)
        // The adapter starts empty, and loadData fills it.
        val voteList = ArrayList<UserVote>()
        this.adapter = VoteAdapter(voteList)
        this.listRecycler.layoutManager = LinearLayoutManager(context)
        this.listRecycler.adapter = this.adapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_user_vote_list_pager, container, false)
        val it = arguments
        this.status = if (it != null) it.getInt("status", 0) else 0
        initViews(view)
        initListeners()
        // The first load replaces the list without forceLoad, unlike pull-to-refresh.
        loadData(false, false)
        return view
    }

    private fun loadData(forceLoad: Boolean, appendMode: Boolean) {
        if (appendMode) {
            // Append mode passes adapter.getLastId() as the cursor, along with the current status
            // filter.
            UserRepository.fetchVotes(
                context!!,
                forceLoad,
                {
                    adapter.appendVotes(it);
                    // An empty page ends paging: finishLoadMoreWithNoMoreData keeps load-more off
                    // until resetNoMoreData is called.
                    if (it.isEmpty()) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout.finishLoadMore()
                    }
                },
                {
                    // The error callback receives a pair of code and message. A non-empty message
                    // is shown as it is. Otherwise the code goes to handleErrorCode, and the
                    // generic failure toast with the code appears only when that call returns
                    // false.
                    refreshLayout.finishLoadMore()
                    if (it.second.isNotEmpty()) {
                        DialogUtils.showToast(context, it.second)
                    } else if (!DialogUtils.handleErrorCode(
                            context,
                            it.first
                        )
                    ) {
                        DialogUtils.showToast(context, "获取失败：${it.first}")
                    }
                },
                adapter.getLastId(),
                status
            )
        } else {
            // Replace mode passes no cursor, so fetchVotes uses its default for that argument.
            UserRepository.fetchVotes(
                context!!,
                forceLoad,
                {
                    // setVotes swaps in the whole page, and then the refresh header is closed.
                    adapter.setVotes(it);
                    refreshLayout.finishRefresh()
                },
                {
                    refreshLayout.finishRefresh()
                    if (it.second.isNotEmpty()) {
                        DialogUtils.showToast(context, it.second)
                    } else if (!DialogUtils.handleErrorCode(
                            context,
                            it.first
                        )
                    ) {
                        DialogUtils.showToast(context, "获取失败：${it.first}")
                    }
                },
                status = status
            )
        }
    }
}
