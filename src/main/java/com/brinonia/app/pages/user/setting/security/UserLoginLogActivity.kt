/*
 * Shows the user's login history as a list that the server pages, where pull-to-refresh reloads
 * the first page and load-more fetches the next page. loadLoginLogs builds the request URL, parses
 * the JSON array into UserLoginLog objects, and then either builds a fresh UserLoginLogAdapter or
 * appends to the current one. maxId carries the ID of the last entry of the latest non-empty page
 * into the next load-more request. initViews must run before the first load, because the success
 * callback uses loginLogRV and loginLogManager.
 */
package com.brinonia.app.pages.user.setting.security

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.UserLoginLog
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class UserLoginLogActivity : BaseAuthActivity() {
  private lateinit var backTV: TextView
  private lateinit var loginLogRV: RecyclerView
  private lateinit var loginLogManager: RecyclerView.LayoutManager
  private lateinit var loginLogSRL: SmartRefreshLayout
  private var adapter: UserLoginLogAdapter? = null
  /**
   * -1 means no page has set it yet; a load-more at -1 is treated as a first-page load.
   */
  private var maxId = -1
  private val gson = Gson()

  private fun initViews() {
    backTV = findViewById(R.id.user_login_log_back)
    loginLogSRL = findViewById(R.id.user_login_log_refresh)
    loginLogRV = findViewById(R.id.user_login_log_content)
    loginLogManager = LinearLayoutManager(this)
  }

  private fun setListeners() {
    backTV.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        finish()
      }
    })

    loginLogSRL.setOnRefreshListener {
      loadLoginLogs(15)
      // The refresh indicator is ended here rather than in the load callback.
      it.finishRefresh()
    }

    loginLogSRL.setOnLoadMoreListener {
      it.finishLoadMore()
      loadLoginLogs(15, maxId)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.act_user_login_logs)

    initViews()

    loadLoginLogs(15)

    setListeners()
  }

  // lastId == -1 loads the first page and replaces the adapter
  private fun loadLoginLogs(count: Number, lastId: Int = -1) {
    // For example, count 15 and lastId 42 give "/user/login_logs?count=15&max_id=42".
    val urlStr = if (lastId != -1) "/user/login_logs?count=$count&max_id=$lastId" else "/user/login_logs?count=$count"

    ApiClient.getJson(this, urlStr, { json ->
      val logs = gson.fromJson(json, object : TypeToken<ArrayList<UserLoginLog>>() {}.type) as ArrayList<UserLoginLog>?

      logs?.let {
        if (lastId == -1) {
          adapter = UserLoginLogAdapter(it)
        } else {
          adapter!!.appendLogs(it)
        }

        // The adapter is reassigned after every first-page load so that one built by a refresh
        // replaces the old one.
        if (lastId == -1) loginLogRV.apply {
          layoutManager = loginLogManager
          adapter = this@UserLoginLogActivity.adapter
        }

        if (it.isNotEmpty())
          // An empty page leaves maxId unchanged. For example, a page ending with an entry whose
          // ID is 30 makes the next load-more send max_id=30.
          maxId = it[it.size - 1].ID

      }

    }, { resp ->
      if (resp.second.isNotEmpty())
        DialogUtils.showToast(this, resp.second)
      else if (!DialogUtils.handleErrorCode(this, resp.first))
        // resp pairs a code with a message. A non-empty message is shown as is. Otherwise
        // handleErrorCode gets the code, and this toast with the code appears only if that call
        // returns false.
        DialogUtils.showToast(this, "获取失败：${resp.first}")
    })
  }

}
