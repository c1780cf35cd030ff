/*
 * Runs a three-page real-name verification flow in a pager that cannot be swiped, and picks the
 * page from the status the server reports. initViews fills the pager with the submit page (0), the
 * review page (1) and the result page (2), then hides it. loadRealNameStatus fetches the status,
 * moves the pager to the matching page, shows it and publishes the parsed response on
 * userRealResult for the fragments to read. initViews must run before loadRealNameStatus, because
 * the request callbacks use pagerNSVP.
 */
package com.brinonia.app.pages.user.real

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import com.brinonia.app.R
import com.brinonia.app.base.BaseInputActivity
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.components.NoSwipeViewPager
import com.brinonia.app.models.Pager
import com.brinonia.app.models.RealNameStatus
import com.brinonia.app.models.UserRealRes
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.google.gson.Gson
import io.reactivex.subjects.PublishSubject

class UserRealActivity : BaseInputActivity(), ViewPager.OnPageChangeListener {
    private lateinit var bodyScrollView: NestedScrollView
    lateinit var pagerNSVP: NoSwipeViewPager
    private lateinit var adapter: PagerFragmentAdapter
    private val gson: Gson = Gson()
    /**
     * A PublishSubject only delivers values to observers that are subscribed when the value is
     * emitted, so a fragment that subscribes later misses earlier statuses. Both this activity and
     * UserRealSubmitFragment push values onto it.
     */
    var userRealResult: PublishSubject<UserRealRes> = PublishSubject.create()

    private fun loadRealNameStatus() {
        val loadingDialog = DialogUtils.showLoadingDialog(this, "检测中")
        // 查询实名认证状态
        ApiClient.getJson(this, "/user/realname_auth", {
            // VOID and REJECTED both lead to the submit page, PENDING leads to review and PASSED
            // leads to the result page. Any other status leaves the current page unchanged, but
            // the pager is still made visible.
            val bodyObj = gson.fromJson(it, UserRealRes::class.java)
            val dataStatus = bodyObj.status
            if (dataStatus == RealNameStatus.VOID.status) {
                pagerNSVP.currentItem = 0
            } else if (dataStatus == RealNameStatus.PENDING.status) {
                pagerNSVP.currentItem = 1
            } else if (dataStatus == RealNameStatus.PASSED.status) {
                pagerNSVP.currentItem = 2
            } else if (dataStatus == RealNameStatus.REJECTED.status) {
                pagerNSVP.currentItem = 0
            }
            // The pager is hidden in initViews and is shown once the status request completes.
            pagerNSVP.visibility = View.VISIBLE
            // Subscribers such as UserRealResultFragment get the full response, including
            // real_name and id_num.
            userRealResult.onNext(bodyObj)
            loadingDialog.dismiss()
        }, {
            // On failure the flow falls back to the submit page. If the second element of the
            // error pair holds a message, that message is shown. Otherwise handleErrorCode gets
            // the first element, and a toast with that code appears only if it returns false.
            pagerNSVP.currentItem = 0
            pagerNSVP.visibility = View.VISIBLE
            loadingDialog.dismiss()
            if (it.second.isNotEmpty()) {
                DialogUtils.showToast(this, it.second)
            } else if (!DialogUtils.handleErrorCode(this, it.first)) {
                DialogUtils.showToast(this, "获取失败：${it.first}")
            }
        })
    }

    private fun initViews() {
        bodyScrollView = findViewById(R.id.user_real_scroll)
        pagerNSVP = findViewById(R.id.activity_user_real_container)
        adapter = PagerFragmentAdapter(supportFragmentManager)
        adapter.addPage(Pager(0, UserRealSubmitFragment(), "实名认证"))
        adapter.addPage(Pager(1, UserRealFragment(), "认证审核"))
        adapter.addPage(Pager(2, UserRealResultFragment(), "已认证"))
        pagerNSVP.adapter = adapter
        pagerNSVP.addOnPageChangeListener(this)
        pagerNSVP.visibility = View.INVISIBLE
        // The pager is given the full screen height, and a -30dp top margin pulls it up over the
        // content above it.
        val monitor = CommonUtils.getScreenHeight()
        pagerNSVP.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            monitor
        ).apply {
            setMargins(
                0,
                CommonUtils.dipToPixels(this@UserRealActivity, -30.0F),
                0,
                0
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flags are added before super.onCreate, so they are in place when the layout
        // is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_real)

        initViews()
        loadRealNameStatus()
        setupListeners()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }
    /**
     * Each page change scrolls the body back to the top. Arriving at the result page fetches the
     * status again, so its fragment receives current data.
     */
    override fun onPageSelected(position: Int) {
        bodyScrollView.smoothScrollTo(0, 0)
        if (position == 2) {
            loadRealNameStatus()
        }
    }
    override fun onPageScrollStateChanged(state: Int) {

    }

    private fun setupListeners() {

    }
}
