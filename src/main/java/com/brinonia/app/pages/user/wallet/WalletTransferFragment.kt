/*
 * Lets the user send an amount with a remark to the transfer target held by the host
 * WalletTransferActivity. onCreateView inflates the layout, caches the host, binds the views,
 * installs the listeners and then calls markViewCreated. Each time onVisibleToUser runs, the
 * fragment fills in the target's avatar and nickname from the host and reloads the available
 * balance. Typing in the amount field restyles the submit button. Tapping the button posts the
 * amount and remark to the transfer endpoint and reports the outcome with toasts.
 */
package com.brinonia.app.pages.user.wallet

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.WalletRepository
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.fragments.BlockHeadFragment
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils

class WalletTransferFragment : BaseFragment2() {
    private lateinit var headFragment: BlockHeadFragment
    private lateinit var targetAvatarView: ImageView
    private lateinit var targetNicknameView: TextView
    private lateinit var balanceNumView: TextView
    private lateinit var amountEdit: EditText
    private lateinit var remarkEdit: EditText
    private lateinit var enterView: TextView

    /**
     * The host activity, cast in onCreateView. The click handler and onVisibleToUser read
     * transferTarget from it, and both check it for null first.
     */
    private var transferActivity: WalletTransferActivity? = null

    private fun setupListeners() {
        // Back in the header does not close the screen. It moves the host's pager to page 0.
        headFragment.setBackListener {
            (activity as WalletTransferActivity).pagerNSVP.setCurrentItem(0)
        }

        amountEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Only afterTextChanged does any work, so the button style is recomputed from the
                // whole field text after every edit.
                updateEnterState()
            }
            override fun beforeTextChanged(s: CharSequence, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence, st: Int, b: Int, c: Int) {}
        })

        enterView.setOnClickListener {
            if (context !== null && transferActivity !== null) {
                // If the text is empty or not a number, toFloatOrNull gives null and the tap ends
                // silently with no request. For example, "12.5" sends 12.5f and "abc" sends
                // nothing.
                val amount = amountEdit.text.toString().toFloatOrNull() ?: return@setOnClickListener
                val requestContext : Context = context!!
                // The target's user_id is appended to the path. The JSON body carries only the
                // parsed amount and the raw remark text.
                ApiClient.postJson(requestContext, "/wallet/user/transfer/"+transferActivity?.transferTarget?.user_id, mapOf(
                    "amount" to amount,
                    "remark" to remarkEdit.text.toString()
                ), {
                    DialogUtils.showToast(context, "转账成功")
                }, { errorInfo: Pair<Int?, String> ->
                    val errorContext = context ?: return@postJson
                    // A server message always wins. With no message, the code goes to
                    // handleErrorCode, and a generic failure toast with that code appears only if
                    // handleErrorCode returns false.
                    if (errorInfo.second.isNotEmpty()) {
                        DialogUtils.showToast(errorContext, errorInfo.second)
                    } else if (!DialogUtils.handleErrorCode(errorContext, errorInfo.first)) {
                        DialogUtils.showToast(errorContext, "转账失败：${errorInfo.first}")
                    }
                })
            } else {
                // Shown when the tap happens before the fragment has a context or a host.
                DialogUtils.showToast(context, "请稍后再试")
            }
        }
    }

    private fun loadWalletBalance() {
        WalletRepository.fetchAccount(context, true, {
            // Available means total minus locked minus unlock amounts. For example, 100 - 20 - 5
            // gives 75.0, which is shown as "75.0EDS" because a Float keeps its decimal in string
            // form.
            val availableAmount = it.total_amount.toFloat() - it.lock_amount.toFloat() - it.unlock_amount.toFloat()
            balanceNumView.text = "${availableAmount}EDS"
        }, { errorInfo: Pair<Int?, String> ->
            val errorContext = context ?: return@fetchAccount
            if (errorInfo.second.isNotEmpty()) {
                DialogUtils.showToast(errorContext, errorInfo.second)
            } else if (!DialogUtils.handleErrorCode(errorContext, errorInfo.first)) {
                DialogUtils.showToast(errorContext, "获取失败：${errorInfo.first}")
            }
        })
    }

    private fun updateEnterState() {
        // Without a context, no drawable or colour can be resolved, so the button keeps its
        // current style.
        if (context == null) return

        // The active style needs text that parses to a float above zero. "0", "-3" and "." get the
        // inactive style, while "0.5" gets the active one.
        if (amountEdit.text.toString().isNotEmpty() && (amountEdit.text.toString().toFloatOrNull() ?: 0f) > 0f) {
            enterView.background = ContextCompat.getDrawable(context!!, R.drawable.bg_block_head_enter_activation)
            enterView.setTextColor(ContextCompat.getColor(context!!, R.color.colorFont28))
        } else {
            enterView.background = ContextCompat.getDrawable(context!!, R.drawable.bg_block_head_enter)
            enterView.setTextColor(ContextCompat.getColor(context!!, R.color.yellow))
        }
    }

    /**
     * Runs on every visibility, so the target info and the balance are fetched again each time the
     * page is shown, not just once.
     */
    override fun onVisibleToUser() {
        if (transferActivity != null) {
            ImageUtils.loadImage(context, targetAvatarView, transferActivity?.transferTarget?.avatar)
            targetNicknameView.text = transferActivity?.transferTarget?.nickname
        }

        loadWalletBalance()
    }

    private fun bindViews(view: View) {
        // The header is a child fragment, so it is found through childFragmentManager rather than
        // through the inflated view.
        headFragment = childFragmentManager.findFragmentById(R.id.transfer_submit_head) as BlockHeadFragment
        targetAvatarView = view.findViewById<ImageView>(R.id.transfer_submit_avatar)
        targetNicknameView = view.findViewById<TextView>(R.id.transfer_submit_nickname)
        balanceNumView = view.findViewById<TextView>(R.id.transfer_submit_balance_num)
        amountEdit = view.findViewById<EditText>(R.id.transfer_submit_amount_num)
        remarkEdit = view.findViewById<EditText>(R.id.transfer_submit_remark)
        enterView = view.findViewById<TextView>(R.id.transfer_submit_enter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_wallet_transfer_submit, container, false)

        // The host is cast before binding. Listeners need the views bound first, and
        // markViewCreated runs last, with both in place.
        transferActivity = activity as WalletTransferActivity

        bindViews(view)
        setupListeners()
        markViewCreated()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
