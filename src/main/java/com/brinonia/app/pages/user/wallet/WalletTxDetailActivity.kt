/*
 * Shows the user's wallet transactions, filtered by transaction type and by month. onCreate sets
 * up the views and listeners, sets the date fields to today and makes the first load. The type
 * popup and the date picker each update the shared filter fields (typeFilter, year, month) and
 * then call autoRefresh. That triggers the refresh listener, which calls loadTxs(true), sends the
 * current filters to WalletRepository and replaces the list.
 */
package com.brinonia.app.pages.user.wallet

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.WalletRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.components.WithdrawDetailDialog
import com.brinonia.app.models.WalletRewardParams
import com.brinonia.app.util.CommonUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.util.Calendar

class WalletTxDetailActivity : BaseAuthActivity() {
    private lateinit var typeTV: TextView
    private lateinit var timeTV: TextView
    private lateinit var pagerSRL: SmartRefreshLayout
    private lateinit var listRV: RecyclerView
    private lateinit var adapter: WalletTxAdapter

    /**
     * Position of the chosen entry in the type menu's label list, so 0 is the first label.
     */
    private var typeFilter = 0
    private var year = 0
    /**
     * Month is stored 1-based; day is only used to open the date picker on the last chosen date
     * and is not sent with the request.
     */
    private var month = 0
    private var day = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_tx_detail)
        initViews()
        setListeners()
        // These are set before loadTxs so the first request covers the current month; for example,
        // Calendar.MONTH 0 (January) is stored as 1.
        year = Calendar.getInstance().get(Calendar.YEAR)
        month = Calendar.getInstance().get(Calendar.MONTH) + 1
        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        loadTxs()
    }

    private fun initViews() {
        typeTV = findViewById(R.id.wallet_tx_detail_type)
        timeTV = findViewById(R.id.wallet_tx_detail_time)
        pagerSRL = findViewById(R.id.wallet_tx_detail_pager)
        listRV = findViewById(R.id.wallet_tx_detail_list)

        adapter = WalletTxAdapter(arrayListOf())
        listRV.adapter = adapter
        listRV.layoutManager = LinearLayoutManager(this)
    }

    private fun setListeners() {
        // Load-more ends at once, so only pull-to-refresh fetches data.
        pagerSRL.setOnRefreshListener { loadTxs(true) }
        pagerSRL.setOnLoadMoreListener { pagerSRL.finishLoadMore() }
        typeTV.setOnClickListener { showTypeMenu() }
        timeTV.setOnClickListener {
            val now = Calendar.getInstance()
            val nowYear = now.get(Calendar.YEAR)
            val nowMonth = now.get(Calendar.MONTH)
            now.get(Calendar.DAY_OF_MONTH)
            // DatePickerDialog months are 0-based, so the listener stores m + 1 and the dialog is
            // opened with month - 1.
            DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, y, m, d ->
                year = y; month = m + 1; day = d
                // m and Calendar.MONTH are both 0-based, so the fixed label appears only for the
                // current month of the current year; otherwise the label shows the year and the
                // 1-based month.
                if (y == nowYear && m == nowMonth) {
                    timeTV.text = "本月"
                } else {
                    timeTV.text = "${year}年${month}月"
                }
                // Reloads through the refresh listener so the spinner and the finishRefresh calls
                // stay paired.
                pagerSRL.autoRefresh()
            }, year, month - 1, day).show()
        }
        adapter.setOnItemClickListener { id ->
            WithdrawDetailDialog.show(supportFragmentManager, id)
        }
    }

    @SuppressLint("InflateParams")
    private fun showTypeMenu() {
        // A two-element array that getLocationInWindow fills with the view's x and y in the
        // window.
        val posArr = intArrayOf(IntArray(2)[0], IntArray(2)[1])
        typeTV.getLocationInWindow(posArr)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_wallet_tx_detail_menu, null)
        // The height runs from 12dp below the type view to the bottom of the screen; for example,
        // screen 2000px, y 300, height 100 and 12dp = 36px gives 1564px.
        val menuWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, resources.displayMetrics.heightPixels - posArr[1] - typeTV.height - CommonUtils.dipToPixels(this@WalletTxDetailActivity, 12f), true).apply {
            isTouchable = true
            isOutsideTouchable = false
            isFocusable = true
            // On Android 7.0 the popup is placed below the type view by hand
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                showAtLocation(window.decorView, Gravity.NO_GRAVITY, 0, posArr[1] + typeTV.height + CommonUtils.dipToPixels(this@WalletTxDetailActivity, 12f))
            } else {
                showAsDropDown(typeTV, 0, CommonUtils.dipToPixels(this@WalletTxDetailActivity, 12f))
            }
        }
        val filterRV = view.findViewById<RecyclerView>(R.id.dwtdTypesRV)
        // The current typeFilter is passed in so the adapter can mark the selected entry.
        val filterAdapter = TxTypeAdapter(arrayListOf("全部", "转出", "转入", "收益", "消费"), typeFilter)
        filterRV.layoutManager = GridLayoutManager(this, 3)
        filterRV.adapter = filterAdapter
        // A tap on the popup's root view, outside the grid items, closes the menu.
        view.setOnClickListener { menuWindow.dismiss() }
        filterAdapter.setOnItemClickListener { pos ->
            typeFilter = pos
            filterAdapter.updateData(arrayListOf("全部", "转出", "转入", "收益", "消费"), typeFilter)
            menuWindow.dismiss()
            pagerSRL.autoRefresh()
        }
    }

    private fun loadTxs(isPtr: Boolean = false) {
        // On success all items are replaced; the failure callback calls finishRefresh(false) so
        // the refresh ends as failed and the old list stays.
        WalletRepository.fetchTransactions(this, isPtr, {
            adapter.setItems(it)
            pagerSRL.finishRefresh()
        }, { pagerSRL.finishRefresh(false) }, WalletRewardParams(typeFilter, year, month))
    }
}
