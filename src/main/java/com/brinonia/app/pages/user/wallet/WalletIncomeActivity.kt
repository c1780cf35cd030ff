/*
 * Shows the user's wallet income as a pull-to-refresh list of rewards, filtered by a reward type
 * plus a year and month. onCreate binds views and listeners, seeds the year and month from the
 * current date, then loads the first page. Every reload goes through loadIncome, which fills the
 * adapter on success and ends the refresh either way. The type popup and the pull-to-refresh both
 * read the shared selectedType, selectYear and selectMonth fields at the moment they fire. Tapping
 * any reward row opens a full-height bottom sheet with fixed content.
 */
package com.brinonia.app.pages.user.wallet

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.WalletRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.SpannableSetItem
import com.brinonia.app.models.WalletReward
import com.brinonia.app.models.WalletRewardParams
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.util.Calendar

class WalletIncomeActivity : BaseAuthActivity() {
    private lateinit var incomeTV:TextView
    private lateinit var typeTV:TextView
    private lateinit var pagerSRL: SmartRefreshLayout
    private lateinit var listRV:RecyclerView
    private lateinit var adapter:RewardAdapter
    /**
     * Index into the six type labels shown in the popup; 0 is the first label and is the starting
     * value.
     */
    private var selectedType=0
    private var selectYear:Int=0
    private var selectMonth:Int=0
    /**
     * The suppression is needed because a color resource is read through getString below.
     */
    @SuppressLint("ResourceType")
    private fun initViews()
    {
        incomeTV=findViewById(R.id.income_income_num)
        typeTV=findViewById(R.id.income_type)
        pagerSRL=findViewById(R.id.income_pager)
        listRV=findViewById(R.id.income_list)

        adapter=RewardAdapter(ArrayList())
        listRV.adapter=adapter
        listRV.layoutManager=LinearLayoutManager(this)

        var array=ArrayList<SpannableSetItem>().apply {
            add(SpannableSetItem("EDS","",getString(R.color.color6ED18E),null,false, CommonUtils.dipToSp(this@WalletIncomeActivity,15f),false))
        }
        // Restyles the text the layout already put in incomeTV, so it must run after findViewById
        // and before anything rewrites that text.
        incomeTV.setText(CommonUtils.highlightText(incomeTV.text.toString(),array))
    }

    private fun initListeners()
    {
        pagerSRL.setOnRefreshListener {
            // The parameters are built when the refresh fires, so they reflect the latest type and
            // month choice.
            loadIncome(true, WalletRewardParams(selectedType, selectYear, selectMonth))
        }
        typeTV.setOnClickListener { showTypePopup() }
        adapter.setOnItemClickListener { showSheetDialog() }
    }

    @SuppressLint("InflateParams")
    private fun showTypePopup()
    {
        val location = IntArray(2)
        typeTV.getLocationInWindow(location) // 获取 window 当前窗口坐标系 的坐标
        // 加载视图container
        val container = LayoutInflater.from(this).inflate(R.layout.wallet_income_activity_type_popup_layout, null)
        // Height is the screen height minus the bottom edge of typeTV and a 12dp gap. Example:
        // 2000 px screen, typeTV at y=300 and 100 px tall, 12dp as 36 px, gives 1564 px.
        val popupWindow = PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, resources.displayMetrics.heightPixels - location[1] - typeTV.height - CommonUtils.dipToPixels(this,12f), true)
        // 设置popupWindow可触摸
        popupWindow.isTouchable = true

        //设置点击顺序，点击popwindow外不触发popwindow外事件
        popupWindow.isOutsideTouchable = false
        // 设置popupWindow是否获取焦点
        popupWindow.isFocusable = true

        // Android 7.0 上按坐标显示在类型按钮下方
        if (Build.VERSION.SDK_INT == 24) {
            // The y offset equals the amount taken off the popup height, so the popup's bottom
            // lines up with the bottom of the screen.
            popupWindow.showAtLocation(window.decorView, Gravity.NO_GRAVITY, 0, location[1] + typeTV.height + CommonUtils.dipToPixels(this,12f))
        } else {
            popupWindow.showAsDropDown(typeTV, 0, CommonUtils.dipToPixels(this,12f))
        }

        val typeList=container.findViewById<RecyclerView>(R.id.walletIncomeActivityTypePopupRV)
        // The current selectedType is passed in so the adapter can mark the active label.
        val typeAdapter=TxTypeAdapter(arrayListOf("全部","获赞","投票","发文","邀请","打赏"),selectedType)
        val gridLayoutManager1=GridLayoutManager(this,3)
        typeList.layoutManager=gridLayoutManager1
        typeList.adapter=typeAdapter
        // 点击关闭popupWindow
        container.setOnClickListener(PopupDismissListener(popupWindow))

        typeAdapter.setOnItemClickListener { position ->
            selectedType=position
            // Re-sending the same labels with the new index refreshes which label shows as
            // selected.
            typeAdapter.updateData(arrayListOf("全部","获赞","投票","发文","邀请","打赏"),selectedType)
            // A type change always reloads with forceRefresh true and keeps the current year and
            // month.
            loadIncome(true,WalletRewardParams(selectedType,selectYear,selectMonth))
            popupWindow.dismiss()
        }
    }

    /**
     * A single shared object, so it holds no per-dialog state. It assumes the dialog is a
     * BottomSheetDialog. It hides the title divider if that view exists. It makes the sheet
     * container match the parent and forces the expanded state, so the sheet opens full-screen
     * rather than at its peek height.
     */
    object FullHeightShowListener : DialogInterface.OnShowListener {
        override fun onShow(dialog: DialogInterface?) {
            val d = dialog as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val divider=d.findViewById<View>(R.id.util_bottom_sheet_dialog_title_divider)
            divider?.visibility = View.GONE

            val bottomSheetParams = bottomSheet?.layoutParams as CoordinatorLayout.LayoutParams
            bottomSheetParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT
            BottomSheetBehavior.from(bottomSheet).setState(
                BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    /**
     * A static nested class, so it keeps only the popup it closes and no reference to the
     * activity.
     */
    private class PopupDismissListener(private val popupWindow: PopupWindow) : View.OnClickListener {

        override fun onClick(v: View?) {
            popupWindow.dismiss()
        }

    }

    private fun showSheetDialog()
    {
        val dialogWithNoTitle = BottomSheetDialog(this)
        dialogWithNoTitle.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Registered before show() so the full-height adjustment is applied when the sheet first
        // appears.
        dialogWithNoTitle.setOnShowListener(FullHeightShowListener)

        dialogWithNoTitle.setContentView(View.inflate(this, R.layout.wallet_income_bottom_sheet_layout, null/*parent*/))
        // Dims the content behind the sheet to 35% darkness.
        dialogWithNoTitle.window?.setDimAmount(0.35f)
        dialogWithNoTitle.show()
        dialogWithNoTitle.window?.setBackgroundDrawableResource(R.color.currentDirections)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wallet_income_activity)
        initViews()
        initListeners()
        selectYear= Calendar.getInstance().get(Calendar.YEAR)
        // Calendar.MONTH counts from zero, so March reads 2 and is sent as 3.
        selectMonth= Calendar.getInstance().get(Calendar.MONTH) + 1
        val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // selectedType is still 0 on first load, so the initial list covers the first type label.
        loadIncome(true,WalletRewardParams(0,selectYear,selectMonth))
    }

    private fun loadIncome(
        isTokenAutoRefresh: Boolean=true,
        params: WalletRewardParams?=null
    ) {
        // isTokenAutoRefresh is forwarded as forceRefresh.
        WalletRepository.fetchRewards(
            this,
            forceRefresh = isTokenAutoRefresh,
            ok = { data ->
                when (data) {
                    is java.util.ArrayList<*> -> {
                        // Only the runtime type ArrayList is checked; its elements are assumed to
                        // be WalletReward.
                        @Suppress("UNCHECKED_CAST")
                        val list = data as ArrayList<WalletReward>
                        adapter.setData(list)
                        pagerSRL.finishRefresh(true)
                    }
                    else -> {
                    }
                }
            },
            no = { errorInfo ->
                pagerSRL.finishRefresh(false)
                if (errorInfo.second.isNotEmpty()) {
                    // A server message takes priority over any code-based handling.
                    DialogUtils.showToast(this, errorInfo.second)
                } else {
                    // handleErrorCode gets first chance at the code; only when it returns false
                    // does a generic toast show the raw errorInfo.first.
                    if(!DialogUtils.handleErrorCode(this,errorInfo.first))
                        DialogUtils.showToast(this, "获取失败：${errorInfo.first}")
                }
            },
            params = params,
        )
    }
}
