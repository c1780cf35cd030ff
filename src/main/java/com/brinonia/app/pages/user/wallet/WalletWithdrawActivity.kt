/*
 * Lets the user withdraw funds to an address. The user types an amount, types or scans an address,
 * and a submit button posts the request. Both fields share one text watcher, so any edit restyles
 * the button between enabled and disabled looks, and the click handler repeats the same check
 * before sending. The withdrawable balance is fetched when the screen opens and again after each
 * successful submission. QR scanning runs in a separate capture activity, whose result comes back
 * through onActivityResult into the address field.
 */
package com.brinonia.app.pages.user.wallet

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.WalletRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.SpannableSetItem
import com.brinonia.app.pages.common.ScanQRCodeActivity
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.google.zxing.integration.android.IntentIntegrator

class WalletWithdrawActivity : BaseAuthActivity() {


    /**
     * These are assigned in initViews. onCreate calls initViews before setListeners and
     * loadWalletData, both of which read these views.
     */
    private lateinit var amountEditText: EditText
    private lateinit var balanceTextView: TextView

    private lateinit var scanImageView: ImageView
    private lateinit var addressEditText: EditText
    private lateinit var enterTextView: TextView

    /**
     * Shared by the amount and address fields; only the after-change hook does any work.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        override fun afterTextChanged(p0: Editable?) {
            updateEnterButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_withdraw)

        initViews()
        setListeners()
        loadWalletData()
    }


    private fun initViews() {
        amountEditText = findViewById(R.id.withdraw_amount_num)
        balanceTextView = findViewById(R.id.withdraw_can_balance)
        scanImageView = findViewById(R.id.withdraw_address_scan)
        addressEditText = findViewById(R.id.withdraw_address)
        enterTextView = findViewById(R.id.withdraw_enter)
    }

    private fun setListeners() {
        amountEditText.addTextChangedListener(textWatcher)
        addressEditText.addTextChangedListener(textWatcher)

        scanImageView.setOnClickListener {
            // The integrator launches the capture activity for a result, which arrives later in
            // onActivityResult.
            val integrator = IntentIntegrator(this)
            integrator.setCaptureActivity(ScanQRCodeActivity::class.java)
            integrator.setOrientationLocked(true)
            integrator.initiateScan()
        }
        enterTextView.setOnClickListener {
            // An amount that fails to parse counts as 0. So "abc", an empty amount or "0", with
            // any address, returns without sending a request.
            if ((amountEditText.text.toString().toFloatOrNull() ?: 0f) <= 0 ||
                addressEditText.text.toString().isEmpty()
            ) return@setOnClickListener
            // The amount is sent as the raw typed string and asset_id is fixed at 1. The success
            // callback confirms, clears the amount and reloads the balance.
            ApiClient.postJson(
                this,
                "/wallet/user/assets/withdraw",
                mapOf(
                    "amount" to amountEditText.text.toString(),
                    "asset_id" to 1,
                    "address" to addressEditText.text.toString()
                ),
                {
                    DialogUtils.showToast(this, "提交成功")
                    amountEditText.setText("")
                    loadWalletData()
                },
                { (ret, msg) ->
                    if (msg.isNotEmpty()) {
                        DialogUtils.showToast(this, msg)
                    } else if (!DialogUtils.handleErrorCode(this, ret)) {
                        DialogUtils.showToast(this, "提现失败：$ret")
                    }
                }
            )
        }
    }


    /**
     * The colour resource is read through getString because SpannableSetItem takes its colour as a
     * string. The annotation suppresses lint's resource-type check for that call.
     */
    @SuppressLint("ResourceType")
    private fun loadWalletData() {
        WalletRepository.fetchAccount(this, true,
            { data ->
                val text = "可提现金额 ${data.withdraw_amount}EDS"

                balanceTextView.text = CommonUtils.highlightText(
                    text,
                    arrayListOf(
                        SpannableSetItem(
                            data.withdraw_amount,
                            color = getString(R.color.colorC69c6d),
                        )
                    )
                )
            }, { (ret, msg) ->
                if (msg.isNotEmpty()) {
                    DialogUtils.showToast(this, msg)
                } else if (!DialogUtils.handleErrorCode(this, ret)) {
                    DialogUtils.showToast(this, "获取失败：$ret")
                }
            }
        )
    }

    /**
     * The enabled look requires an amount that parses above 0 and a non-empty address. "0.5" with
     * an address enables it, while "-1" or "abc" does not. This only styles the button; clicks are
     * checked separately.
     */
    private fun updateEnterButton() {
        if (amountEditText.text.toString().isNotEmpty() &&
            (amountEditText.text.toString()
                .toFloatOrNull() ?: 0f) > 0 &&
            addressEditText.text.toString().isNotEmpty()
        ) {
            enterTextView.background =
                ContextCompat.getDrawable(this, R.drawable.btn_primary)
            enterTextView.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.primarilyContrastColor
                )
            )
        } else {
            enterTextView.background =
                ContextCompat.getDrawable(this, R.drawable.btn_disabled)
            enterTextView.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.disabledTextColor
                )
            )
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for results not produced by the scanner, and those are
        // handed to the superclass.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // 处理扫描结果
            val scannedData = result.contents
            // Null contents means the scan was cancelled, and the address field is left as it was.
            if (scannedData != null) {
                Log.i("【transfer】", "scanned【$scannedData】")
                addressEditText.setText(scannedData)
            } else {
                Log.i("【transfer】", "scan cancelled")
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
