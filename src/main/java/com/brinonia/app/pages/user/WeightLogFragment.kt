/*
 * Shows one kind of user weight log, chosen by the "type" argument, under a header that holds the
 * user's own weight and a current-weight figure. onCreateView reads the arguments, builds the
 * views and sets the refresh listener. It then calls loadByType, which starts the first fetch and
 * sets the header label. fetchWeights fills the list and derives the current figure from the first
 * entry. Pull-to-refresh repeats that fetch with forceLoad true.
 */
package com.brinonia.app.pages.user

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.models.UserWeightLog
import com.brinonia.app.util.DialogUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.text.SimpleDateFormat

class WeightLogFragment : BaseFragment2() {
    private var type = 0 // 0 锁仓、1 净赞、2 预测
    /**
     * Shown exactly as received in the "self_weight" argument, or "0.0" when that argument is
     * missing.
     */
    private var selfWeight: String = "0.0"
    private lateinit var personalWeightTV: TextView
    private lateinit var currentNumTV: TextView
    private lateinit var currentLabelTV: TextView
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var listRecycler: RecyclerView
    private lateinit var adapter: WeightLogAdapter

    private fun loadByType(forceLoad: Boolean) {
        // Types outside 0 to 2 start no fetch and leave the label unchanged.
        when (type) {
            0 -> {
                fetchWeights(0, forceLoad)
                currentLabelTV.text = "当前锁仓权重"
            }
            1 -> {
                fetchWeights(1, forceLoad)
                currentLabelTV.text = "当前净赞权重"
            }
            2 -> {
                fetchWeights(2, forceLoad)
                currentLabelTV.text = "当前预测权重"
            }
        }
    }


    private fun initListeners() {
        this.refreshLayout.setOnRefreshListener(object : com.scwang.smartrefresh.layout.listener.OnRefreshListener {
            override fun onRefresh(refreshLayout: com.scwang.smartrefresh.layout.api.RefreshLayout) {
                // Refresh fetches the same type again without changing the label that loadByType
                // set.
                fetchWeights(type, true)
                this@WeightLogFragment.refreshLayout.resetNoMoreData()
            }
        })
    }


    private fun initViews(view: View) {
        this.personalWeightTV = view.findViewById(R.id.fragment_user_weight_personal_num)
        this.currentNumTV = view.findViewById(R.id.fragment_user_weight_current_weight_num)
        this.currentLabelTV = view.findViewById(R.id.fragment_user_weight_current_weight_label)
        this.refreshLayout = view.findViewById<SmartRefreshLayout>(R.id.smart_list_pager)
        this.adapter = WeightLogAdapter(ArrayList<UserWeightLog>())
        this.listRecycler = view.findViewById<RecyclerView>(R.id.smart_list)
        // With no item animator, the notifyDataSetChanged call in updateList redraws rows without
        // change animations.
        this.listRecycler.itemAnimator = null
        this.listRecycler.layoutManager = LinearLayoutManager(context)
        this.adapter = WeightLogAdapter(ArrayList<UserWeightLog>())
        this.listRecycler.adapter = this.adapter
        this.personalWeightTV.text = selfWeight
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_wight_log_pager, container, false)
        // Missing arguments fall back to type 0 and a self weight of "0.0".
        type = this.arguments?.getInt("type", 0) ?: 0
        selfWeight = this.arguments?.getString("self_weight") ?: "0.0"
        initViews(view)
        initListeners()
        loadByType(false)
        return view
    }

    @SuppressLint("SimpleDateFormat")
    private fun fetchWeights(type: Int, forceLoad: Boolean) {
        UserRepository.fetchWeightLog(context!!, forceLoad, {
            adapter.updateList(it)
            refreshLayout.finishRefresh(true)
            if (it.isNotEmpty()) {
                // This is the day before the device clock's current time: 86400 * 1000 =
                // 86,400,000 ms, which is one day and fits in an Int. The comparison matches only
                // when the entry's date uses the same eight-digit yyyyMMdd form.
                val last = SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis() - 86400 * 1000)
                // Only the first entry is checked. If it is not from the previous day, or the list
                // is empty, the current number falls back to "0.0".
                if (last == it[0].date) {
                    currentNumTV.text = "${it[0].weight}"
                    return@fetchWeightLog
                }
            }
            currentNumTV.text = "0.0"
        }, {
            // Errors show the server message first; otherwise handleErrorCode gets the code, and a
            // generic toast with the code appears only when that call returns false.
            refreshLayout.finishRefresh()
            if (it.second.isNotEmpty()) {
                DialogUtils.showToast(context!!, it.second)
            } else if (!DialogUtils.handleErrorCode(context!!, it.first)) {
                DialogUtils.showToast(context!!, "获取失败：${it.first}")
            }
        }, type)
    }
}
