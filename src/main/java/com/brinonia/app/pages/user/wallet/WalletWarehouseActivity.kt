/*
 * Shows a wallet's locked and unlocked amounts, with a two-page pager of lock and unlock lists and
 * dialogs for sending lock or unlock requests. onCreate reads the starting tab, then finds views,
 * binds listeners and fetches the account, in that order, because the listeners and callbacks use
 * the lateinit views. The account field is the shared state: loadAccount replaces it, the dialogs
 * read it to cap the entered amount, and each successful lock or unlock reloads it. The tab
 * styling and the sliding indicator follow the pager's page events.
 */
package com.brinonia.app.pages.user.wallet

import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.WalletRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.components.ImageTextView
import com.brinonia.app.models.Pager
import com.brinonia.app.models.WalletAccount
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils

/**
 * 钱包-仓库详情页
 *
 */
class WalletWarehouseActivity : BaseAuthActivity() {
    /**
     * Tapping a tab only moves the pager. The restyling happens afterwards in onPageSelected, so
     * the tab clicks and page swipes share one path.
     */
    private val tabClickListener = View.OnClickListener {
        when(it) {
            backTV ->  finish()
            tabLockingTV -> pagerVP.currentItem = 0
            tabUnlockingTV -> pagerVP.currentItem = 1
        }
    }

    private lateinit var backTV: TextView
    private lateinit var tabLockingTV : TextView
    private lateinit var tabUnlockingTV: TextView
    private lateinit var tabIndicatorIV: ImageView
    private lateinit var pagerVP: ViewPager
    private lateinit var lockAmountTV: TextView
    private lateinit var unlockAmountTV: TextView
    private lateinit var lockITV: ImageTextView
    private lateinit var unlockITV: ImageTextView
    private lateinit var pageAdapter: PagerFragmentAdapter

    /**
     * Taken from the "start" extra. updateTabs styles no tab for any value other than 0 or 1.
     */
    private var startTab = 0
    /**
     * Until the first fetch succeeds, a dialog computes its limit from this default instance's
     * amounts.
     */
    private var account = WalletAccount()

    private fun initViews() {
        backTV = findViewById<TextView>(R.id.wallet_warehouse_back)
        tabLockingTV = findViewById<TextView>(R.id.wallet_warehouse_tab_locking)
        tabUnlockingTV = findViewById<TextView>(R.id.wallet_warehouse_tab_unlocking)
        tabIndicatorIV = findViewById<ImageView>(R.id.wallet_warehouse_tab_indicator)

        lockAmountTV = findViewById<TextView>(R.id.wallet_warehouse_lock_amount_num)
        unlockAmountTV = findViewById<TextView>(R.id.wallet_warehouse_unlock_amount_num)

        lockITV = findViewById<ImageTextView>(R.id.wallet_warehouse_lock)
        unlockITV = findViewById<ImageTextView>(R.id.wallet_warehouse_unlock)

        pagerVP = findViewById(R.id.wallet_warehouse_pager)
        pageAdapter = PagerFragmentAdapter(supportFragmentManager)
        pagerVP.adapter = pageAdapter

        // The pages are added in order, so index 0 is the lock list and 1 the unlock list,
        // matching the tab indices used in the click listener and in updateTabs.
        val p0 = Pager(0, WalletLockListFragment())
        pageAdapter.addPage(p0)
        val p1 = Pager(1, UnlockListFragment())
        pageAdapter.addPage(p1)

        // The page listener is not bound until bindListeners, so setting the page here fires no
        // onPageSelected, and updateTabs is called directly.
        pagerVP.currentItem = startTab
        updateTabs(startTab)
    }

    /**
     * Marks the tab at position as selected (15sp, gold, bold) and sets every other tab to normal
     * weight and gray. Only those two properties are reset on the other tabs.
     */
    private fun updateTabs(position: Int) {
        val textViews = listOf(tabLockingTV, tabUnlockingTV)
        var selectedTv : TextView? = null
        when(position) {
            0 -> selectedTv = tabLockingTV
            1 -> selectedTv = tabUnlockingTV
        }
        selectedTv?.let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            it.setTextColor(ContextCompat.getColor(this, R.color.color_gold))
            it.setTypeface(null, Typeface.BOLD)

            for(tv in textViews) {
                if (tv.id != it.id) {
                    tv.setTypeface(null, Typeface.NORMAL)
                    tv.setTextColor(ContextCompat.getColor(this, R.color.color_gray))
                }
            }
        }
    }

    private fun bindListeners() {
        backTV.setOnClickListener(tabClickListener)
        tabLockingTV.setOnClickListener(tabClickListener)
        tabUnlockingTV.setOnClickListener(tabClickListener)

        pagerVP.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // t0 is the gap that centres the indicator under a tab, and 2*t0 + indicator width
                // equals one tab width. For example, a 200px tab and a 40px indicator give t0 = 80
                // and a step of 200, so page 1 at rest puts the indicator at 280.
                val t0 = (tabLockingTV.width - tabIndicatorIV.width) / 2f
                // Turns the scrolled pixels into a fraction of the display width. For example, 540
                // of 1080 gives 0.5, which moves the indicator from 80 to 180 between pages 0 and
                // 1.
                val offSet  = positionOffsetPixels.toFloat() / resources.displayMetrics.widthPixels
                if (offSet == 0f) { // position停在哪一页
                    tabIndicatorIV.translationX = t0 + (t0 * 2 + tabIndicatorIV.width) * position
                } else {
                    tabIndicatorIV.translationX = t0 + offSet * (t0 * 2 + tabIndicatorIV.width) + (t0 * 2 + tabIndicatorIV.width) * position
                }
            }

            // Restyles the tabs for pages reached by a swipe or by a tab tap.
            override fun onPageSelected(position: Int) {
                when(position) {
                    0 -> updateTabs(position)
                    1 -> updateTabs(position)
                }
            }
        })

        lockITV.setOnClickListener {
            // 可锁仓数量
            val maxAmount = (account.total_amount.toFloat() - account.lock_amount.toFloat() - account.unlock_amount.toFloat())
            DialogUtils.showLockUnlockDialog(this@WalletWarehouseActivity, 0, "$maxAmount") {
                // An entered amount above the cap shows a toast and sends no request.
                if (it.toFloat() > maxAmount.toFloat()) {
                    DialogUtils.showToast(this@WalletWarehouseActivity, "超过最大值")
                } else {
                    this@WalletWarehouseActivity.lock(it)
                }
            }
        }

        unlockITV.setOnClickListener {
            // 可解锁数量
            DialogUtils.showLockUnlockDialog(this@WalletWarehouseActivity, 1, account.lock_amount){
                // An unlock is capped by the currently locked amount.
                if (it.toFloat() > account.lock_amount.toFloat()) {
                    DialogUtils.showToast(this@WalletWarehouseActivity, "超过最大值")
                } else {
                    this@WalletWarehouseActivity.unlock(it)
                }
            }
        }
    }

    private fun loadAccount() {
        // On success it stores the account and shows both amounts. On failure it shows the server
        // message if there is one, otherwise it lets handleErrorCode deal with the code, and
        // otherwise it shows a toast with the code.
        WalletRepository.fetchAccount(this@WalletWarehouseActivity, true, ok = {
            this@WalletWarehouseActivity.account = it
            lockAmountTV.text = it.lock_amount
            unlockAmountTV.text = it.unlock_amount
        }, no = {
            if (it.second.isNotEmpty()) {
                DialogUtils.showToast(this@WalletWarehouseActivity, it.second)
            } else {
                // A true result means the code was already handled, so nothing more is shown.
                if (DialogUtils.handleErrorCode(this@WalletWarehouseActivity, it.first)) {
                } else {
                    DialogUtils.showToast(this@WalletWarehouseActivity, "获取失败：${it.first}")
                }
            }
        })
    }

    /**
     * Posts the amount as a float to the lock endpoint. On success it reloads the account so the
     * labels and the next dialog's cap match the new state. Failures follow the same order as in
     * loadAccount.
     */
    private fun lock(amount: String) {
        CommonUtils.logInfo(amount)
        ApiClient.postJson(
            this@WalletWarehouseActivity,
            "/wallet/user/assets/lock",
            mapOf(
                "amount" to amount.toFloat()),
            ok = {
                DialogUtils.showToast(this@WalletWarehouseActivity, "锁仓成功")
                loadAccount()
            },
            no = {
                if (it.second.isNotEmpty()) {
                    DialogUtils.showToast(this@WalletWarehouseActivity, it.second)
                } else {
                    if (DialogUtils.handleErrorCode(this@WalletWarehouseActivity, it.first)) {
                    } else {
                        DialogUtils.showToast(this@WalletWarehouseActivity, "锁仓失败：${it.first}")
                    }
                }
            })
    }

    /**
     * Mirrors lock against the unlock endpoint, with the same reload on success and the same
     * failure handling.
     */
    private fun unlock(amount: String) {
        CommonUtils.logInfo(amount)
        ApiClient.postJson(
            this@WalletWarehouseActivity,
            "/wallet/user/assets/unlock",
            mapOf(
                "amount" to amount.toFloat()),
            ok = {
                DialogUtils.showToast(this@WalletWarehouseActivity, "解锁成功")
                loadAccount()
            },
            no = {
                if (it.second.isNotEmpty()) {
                    DialogUtils.showToast(this@WalletWarehouseActivity, it.second)
                } else {
                    if (DialogUtils.handleErrorCode(this@WalletWarehouseActivity, it.first)) {
                    } else {
                        DialogUtils.showToast(this@WalletWarehouseActivity, "解锁失败：${it.first}")
                    }
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_warehouse)

        // With no "start" extra the pager opens on the lock page.
        startTab = intent.getIntExtra("start", 0)

        initViews()
        bindListeners()
        loadAccount()
    }


}
