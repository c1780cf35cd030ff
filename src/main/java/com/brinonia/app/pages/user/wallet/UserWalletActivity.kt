/*
 * Shows the user's wallet: the account balances, reward income split by source, and links to the
 * transfer, recharge, withdraw, transaction-detail, warehouse and income screens. The screen also
 * has an auto-lock switch that animates when tapped. onCreate sets the window flags and the
 * layout, then runs initViews, initListeners and loadData(false) in that order. Pull-to-refresh
 * calls loadData(true), which starts two repository requests whose success callbacks fill their
 * own views. The callbacks share one counter, so the refresh indicator finishes as successful only
 * after both requests succeed.
 */
package com.brinonia.app.pages.user.wallet

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v4.content.ContextCompat
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.WalletRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.WalletAccount
import com.brinonia.app.models.WalletReward
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class UserWalletActivity : BaseAuthActivity() {

  private lateinit var backTV : TextView
  private lateinit var pagerSRL : SmartRefreshLayout
  private lateinit var bodyBoxCV : ConstraintLayout
  private lateinit var transferTV : TextView
  private lateinit var rechargeTV : TextView
  private lateinit var withdrawTV : TextView
  private lateinit var totalTV : TextView
  private lateinit var txDetailTV : TextView
  private lateinit var canWithdrawLabelTV : TextView
  private lateinit var lockingLabelTV : TextView
  private lateinit var unLockingLabelTV : TextView
  private lateinit var canWithdrawNumTV : TextView
  private lateinit var lockingNumTV : TextView
  private lateinit var unLockingNumTV : TextView
  private lateinit var allIncomeTV : TextView
  private lateinit var incomeTV : TextView
  private lateinit var incomeLL : LinearLayout

  private lateinit var autoLockCircleIV : ImageView
  private lateinit var autoLockBarIV : ImageView
  /**
   * False while the circle sits at its layout position; it is flipped only after the new
   * constraints are applied, so it always describes the state just shown.
   */
  private var autoLockExpanded = false

  /**
   * The when matches v against each field by equality, and View does not override equals, so a
   * branch fires only for the exact view instance registered in initListeners.
   */
  private val clickListener = View.OnClickListener { v ->
    when (v) {
      backTV -> finish()
      transferTV -> {
        val intent = Intent(this, WalletTransferActivity::class.java)
        startActivity(intent)
      }
      rechargeTV -> {
        val intent = Intent(this, WalletRechargeActivity::class.java)
        startActivity(intent)
      }
      withdrawTV -> {
        val intent = Intent(this, WalletWithdrawActivity::class.java)
        startActivity(intent)
      }
      txDetailTV -> {
        val intent = Intent(this, WalletTxDetailActivity::class.java)
        startActivity(intent)
      }
      canWithdrawLabelTV, canWithdrawNumTV-> {
        val intent = Intent(this, WalletWithdrawActivity::class.java)
        startActivity(intent)
      }
      // The same warehouse screen is opened with "start" set to 0 from the locking entries and 1
      // from the unlocking entries.
      lockingLabelTV, lockingNumTV-> {
        val intent = Intent(this, WalletWarehouseActivity::class.java)
        intent.putExtra("start", 0)
        startActivity(intent)
      }
      unLockingLabelTV, unLockingNumTV-> {
        val intent = Intent(this, WalletWarehouseActivity::class.java)
        intent.putExtra("start", 1)
        startActivity(intent)
      }
      allIncomeTV -> {
        val intent = Intent(this, WalletIncomeActivity::class.java)
        startActivity(intent)
      }
      incomeTV, incomeLL -> {

      }
      autoLockBarIV, autoLockCircleIV -> {
        // Cloning bodyBoxCV copies its current constraints, so only the circle's horizontal
        // anchors change; both START and END are cleared first so the circle is never tied to both
        // sides at once.
        val constraint = ConstraintSet()
        constraint.clone(bodyBoxCV)
        constraint.clear(R.id.user_wallet_auto_lock_circle, ConstraintSet.START)
        constraint.clear(R.id.user_wallet_auto_lock_circle, ConstraintSet.END)
        // Collapsed to expanded: the circle's START is attached to the END of space2, and the bar
        // gets the 1d gradient with alpha 15 out of 255, which is very faint.
        if (!autoLockExpanded) {
          constraint.connect(R.id.user_wallet_auto_lock_circle, ConstraintSet.START, R.id.user_wallet_auto_lock_space2, ConstraintSet.END)
          autoLockBarIV.background = ContextCompat.getDrawable(this@UserWalletActivity, R.drawable.card_box_1d_corner_horizon_gradient)
          // Alpha is set after the background is assigned because it changes the drawable that was
          // just installed.
          autoLockBarIV.background.alpha = 15
          autoLockCircleIV.setImageDrawable(ContextCompat.getDrawable(this@UserWalletActivity, R.drawable.anim_grow_circle_left))
        } else {
          // Expanded to collapsed: the circle's END is attached to the START of space1, and the
          // bar gets the 3c gradient with alpha 100, about 39% opaque.
          constraint.connect(R.id.user_wallet_auto_lock_circle, ConstraintSet.END, R.id.user_wallet_auto_lock_space1, ConstraintSet.START)
          autoLockBarIV.background = ContextCompat.getDrawable(this@UserWalletActivity, R.drawable.card_box_3c_corner_horizon_gradient)
          autoLockCircleIV.setImageDrawable(ContextCompat.getDrawable(this@UserWalletActivity, R.drawable.anim_grow_circle_right))
          autoLockBarIV.background.alpha = 100
        }
        // beginDelayedTransition must come before applyTo so the framework records the old layout
        // and animates the move.
        TransitionManager.beginDelayedTransition(bodyBoxCV)
        constraint.applyTo(bodyBoxCV)
        autoLockExpanded = !autoLockExpanded
      }
    }
  }

  private fun initViews() {
    backTV = findViewById(R.id.user_wallet_back)
    pagerSRL = findViewById(R.id.user_wallet_pager)
    bodyBoxCV = findViewById(R.id.user_wallet_body_box)
    transferTV = findViewById(R.id.user_wallet_top_transfer)
    rechargeTV = findViewById(R.id.user_wallet_top_recharge)
    withdrawTV = findViewById(R.id.user_wallet_top_withdraw)
    totalTV = findViewById(R.id.user_wallet_total_num)
    txDetailTV = findViewById(R.id.user_wallet_tx_detail_tip)
    canWithdrawLabelTV = findViewById(R.id.user_wallet_can_withdraw_label)
    lockingLabelTV = findViewById(R.id.user_wallet_locking_label)
    unLockingLabelTV = findViewById(R.id.user_wallet_unlocking_label)
    canWithdrawNumTV = findViewById(R.id.user_wallet_can_withdraw_num)
    lockingNumTV = findViewById(R.id.user_wallet_locking_num)
    unLockingNumTV = findViewById(R.id.user_wallet_unlocking_num)
    allIncomeTV = findViewById(R.id.user_wallet_all_income_label)
    incomeTV = findViewById(R.id.user_wallet_yesterday_income_num)
    incomeLL = findViewById(R.id.user_wallet_income_detail_box)

    autoLockCircleIV = findViewById(R.id.user_wallet_auto_lock_circle)
    autoLockBarIV = findViewById(R.id.user_wallet_auto_lock_bar)
    val autoLockAnchorEndS : Space = findViewById(R.id.user_wallet_auto_lock_space1)
    val autoLockAnchorStartS : Space = findViewById(R.id.user_wallet_auto_lock_space2)
  }

  private fun initListeners() {
    // initViews must run before this, since reading an unset lateinit field throws
    // UninitializedPropertyAccessException.
    val clickList = listOf<View>(backTV, autoLockBarIV, autoLockCircleIV, transferTV, rechargeTV, withdrawTV,
      txDetailTV, canWithdrawNumTV, canWithdrawLabelTV, lockingNumTV, lockingLabelTV, unLockingLabelTV, unLockingNumTV,
      allIncomeTV)

    for (item in clickList) {
      item.setOnClickListener(clickListener)
    }

    // A pull passes true so the repository is asked for a forced fetch, while the first load from
    // onCreate passes false.
    pagerSRL.setOnRefreshListener {
      loadData(true)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // These flags are added before super.onCreate and setContentView so the layout is drawn under
    // a translucent status bar.
    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_user_wallet)

    initViews()
    initListeners()
    loadData(false)
  }

  private fun loadData(forceFetch: Boolean) {
    // Refresh is finished as successful once both requests have succeeded
    var req = 0
    WalletRepository.fetchAccount(this, forceRefresh = forceFetch, ok = {
      totalTV.text = CommonUtils.formatDecimal(it.total_amount.toDouble())
      canWithdrawNumTV.text = CommonUtils.formatDecimal(it.withdraw_amount.toDouble())
      lockingNumTV.text = CommonUtils.formatDecimal(it.lock_amount.toDouble())
      unLockingNumTV.text = CommonUtils.formatDecimal(it.unlock_amount.toDouble())

      if (++req == 2) {
        // req is a local captured by both callbacks, so each loadData call has its own count. For
        // example, account succeeds (req 1), then rewards succeed (req 2), so the refresh finishes
        // as true and req goes back to 0.
        pagerSRL.finishRefresh(true)
        req = 0
      }
    }, no = {
      pagerSRL.finishRefresh(false)
      if (it.second.isNotEmpty()) {
        // In the error pair, second is a message and first is a code. A non-empty message is shown
        // as is; otherwise handleErrorCode gets the code, and only if it returns false is a toast
        // with the code shown.
        DialogUtils.showToast(this, it.second)
      }
      else if (!DialogUtils.handleErrorCode(this, it.first)) {
        DialogUtils.showToast(this, "获取失败：${it.first}")
      }
    })

    // The callback value is cast to WalletReward before its reward fields are read.
    WalletRepository.fetchRewards(this, forceRefresh = forceFetch, ok = {
      it as WalletReward

      val incomeList = listOf("投票", "发文", "被点赞", "打赏", "邀请")
      incomeTV.text = it.total_reward
      incomeLL.removeAllViews()
      for ((i, income) in incomeList.withIndex()) {
        // Inflating with incomeLL as parent but attachToRoot false gives the row the parent's
        // layout params, and addView below then attaches it.
        val incomeLayout = LayoutInflater.from(this).inflate(R.layout.single_user_wallet_income, incomeLL, false) as LinearLayout
        val propTV = incomeLayout.findViewById<TextView>(R.id.user_wallet_income_prop_tv)
        val valueTV = incomeLayout.findViewById<TextView>(R.id.user_wallet_income_value_tv)
        propTV.text = income
        when (i) {
          0 -> valueTV.text = it.reward_vote
          1 -> valueTV.text = it.reward_creation
          2 -> valueTV.text = it.reward_like
          3 -> valueTV.text = it.reward_tip
          4 -> valueTV.text = it.reward_invitation
        }
        incomeLL.addView(incomeLayout)
      }

      if (++req == 2) {
        pagerSRL.finishRefresh(true)
        req = 0
      }
    }, no = {
      pagerSRL.finishRefresh(false)
      if (it.second.isNotEmpty()) {
        DialogUtils.showToast(this, it.second)
      }
      else if (!DialogUtils.handleErrorCode(this, it.first)) {
        DialogUtils.showToast(this, "获取失败：${it.first}")
      }
    })
  }
}
