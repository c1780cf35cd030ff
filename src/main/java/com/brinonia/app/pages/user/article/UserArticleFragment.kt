/*
 * Lists the user's drafts in a pull-to-refresh RecyclerView and keeps them in step with the server
 * through UserRepository and ApiClient. onCreateView binds the views and adapter, attaches the
 * refresh and item listeners, loads the drafts once, then registers a receiver for the "draft"
 * action. That receiver reloads the list with clearCache set to true. A tap opens
 * PublishArticleActivity with the draft id; a long press offers a bottom selector whose one option
 * deletes the draft on the server and then in the adapter.
 */
package com.brinonia.app.pages.user.article

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brinonia.app.R
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.broadcasts.DraftBroadcast
import com.brinonia.app.components.BottomSelector
import com.brinonia.app.pages.main.publish.PublishArticleActivity
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class UserArticleFragment : BaseFragment2() {
  private lateinit var pagerRV: RecyclerView
  private lateinit var pagerSRL: SmartRefreshLayout
  private lateinit var adapter: UserDraftAdapter
  private var draftReceiver: DraftBroadcast? = null


  /**
   * The draft's id comes from its position, and the row is removed locally only in the success
   * callback, so a draft the server kept stays listed. On failure, a non-empty message is shown as
   * is. Otherwise handleErrorCode gets the code first, and the generic toast with the code appears
   * only when it returns false.
   */
  private fun deleteDraft(position: Int) {
    ApiClient.deleteJson(context, "/article/drafts/${adapter.getItemId(position)}",
      {
        DialogUtils.showToast(context, "删除成功")
        adapter.removeItem(position)
      },
      { quad ->
        if (quad.second.isNotEmpty()) {
          DialogUtils.showToast(context, quad.second)
        } else {
          if (!DialogUtils.handleErrorCode(context, quad.first)) {
            DialogUtils.showToast(context, "删除失败：${quad.first}")
          }
        }
      })
  }

  private fun fetchDrafts(clearCache: Boolean = false) {
    // clearCache defaults to false for the first load, while refreshes and broadcasts pass true.
    // Both callbacks end the refresh animation, passing true on success and false on failure.
    UserRepository.fetchDraft(context!!, clearCache, {
      adapter.setData(it.drafts)
      pagerSRL.finishRefresh(true)
    }, { trio ->
      pagerSRL.finishRefresh(false)
      if (trio.second.isNotEmpty()) {
        DialogUtils.showToast(context, trio.second)
      } else {
        if (!DialogUtils.handleErrorCode(context, trio.first)) {
          DialogUtils.showToast(context, "获取失败：${trio.first}")
        }
      }
    })
  }

  private fun registerDraftReceiver() {
    draftReceiver = DraftBroadcast()
    // The broadcast's arguments are ignored; any matching intent reloads the whole list, bypassing
    // the cache.
    draftReceiver?.setListener { _, _ ->
      fetchDrafts(true)
    }
    context?.registerReceiver(draftReceiver, IntentFilter("draft"))
  }

  private fun setupListeners() {
    pagerSRL.setOnRefreshListener {
      fetchDrafts(true)
    }
    // The adapter passes the row's current position, and getItemId turns it into the draft id sent
    // as the "id" extra.
    adapter.onItemClickListener = { p: Int ->
      val intent = Intent(context, PublishArticleActivity::class.java)
      intent.putExtra("id", adapter.getItemId(p))
      startActivity(intent)
    }
    adapter.onItemLongClickListener = { p: Int ->
      val selections = arrayOf(
        BottomSelector.Selection(0, "删除")
      )
      BottomSelector.show(childFragmentManager, selections) {
        // The selector reports the chosen index; 0 is the only option offered, and any other value
        // does nothing.
        when (it) {
          0 -> {
            deleteDraft(p)
          }
          else -> {}
        }
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // draftReceiver stays null if registration never ran, and in that case nothing is
    // unregistered.
    draftReceiver?.let {
      activity?.unregisterReceiver(it)
    }
  }

  private fun initViews(view: View) {
    pagerRV = view.findViewById(R.id.smart_list)
    pagerSRL = view.findViewById(R.id.smart_list_pager)
    pagerSRL.setEnableLoadMore(false)//禁止上拉
    pagerRV.layoutManager = LinearLayoutManager(context)
    // Two-column grid in which the footer, view type 20, spans both columns. For example, 3 drafts
    // lay out as rows [0,1], [2] and then a full-width footer. The lookup reads adapter only at
    // layout time, after adapter is assigned below.
    val layoutManager = GridLayoutManager(context, 2)
    layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
      override fun getSpanSize(position: Int): Int {
        return if (adapter.getItemViewType(position) == 20) 2 else 1
      }
    }
    pagerRV.layoutManager = layoutManager
    // Starts empty, so only the footer row shows until fetchDrafts supplies data.
    adapter = UserDraftAdapter(arrayListOf())
    pagerRV.adapter = adapter
  }

  public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    super.onCreate(savedInstanceState)
    val view = inflater.inflate(R.layout.layout_swipe_container, container, false)
    initViews(view)
    setupListeners()
    // Listeners are attached before the first fetch, so a refresh started by the user is already
    // handled.
    fetchDrafts()
    registerDraftReceiver()
    return view
  }
}
