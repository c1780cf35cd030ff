/*
 * Shows the deposit address for the user's wallet as text and as a QR code, with a button to copy
 * it. onCreate binds the views, wires the copy button, then starts loadAddress. loadAddress writes
 * its results into the same views that the copy button later reads. Both network stages report
 * errors the same way: the server message if present, otherwise code handling with a generic toast
 * as the fallback.
 */
package com.brinonia.app.pages.user.wallet

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.WalletRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.QrCodeGenerator

class WalletRechargeActivity : BaseAuthActivity() {
    private lateinit var qrCodeIV:ImageView
    private lateinit var addressTV:TextView
    private lateinit var copyAddressTV:TextView
    /**
     * Two chained requests: the deposit address is fetched only after assets load, using the first
     * asset; with no assets nothing more is fetched.
     */
    private fun loadAddress() {
    WalletRepository.fetchAssets(
        this,
        ok = { assets ->
            val assetId = assets.firstOrNull()?.id ?: return@fetchAssets
            WalletRepository.fetchDepositInfo(
                this,
                assetId = assetId,
                ok = { addressData ->
                    val address: String = addressData.address
                    addressTV.text = address
                    val bitmap = QrCodeGenerator.createQrBitmap(address,this, 150)
                    if (bitmap != null) {
                        // A null bitmap leaves the QR view as it was, while the address text has
                        // already been set.
                        qrCodeIV.setImageBitmap(bitmap)
                    }
                },
                no = { errorInfo ->
                    if (errorInfo.second.isNotEmpty()) {
                        // A failure here happens after assets loaded, so the address views keep
                        // their layout defaults.
                        DialogUtils.showToast(this, errorInfo.second)
                    } else {
                        if(!DialogUtils.handleErrorCode(this,errorInfo.first))
                            DialogUtils.showToast(this, "获取失败：${errorInfo.first}")
                    }
                }
            )
        },
        no = { errorInfo ->
            if (errorInfo.second.isNotEmpty()) {
                // Assets failed, so no deposit request is made at all.
                DialogUtils.showToast(this, errorInfo.second)
            } else {
                if(!DialogUtils.handleErrorCode(this,errorInfo.first))
                    DialogUtils.showToast(this, "获取失败：${errorInfo.first}")
            }
        }
    )
}

    private fun initViews()
    {
        qrCodeIV=findViewById(R.id.wallet_recharge_qr_code)
        addressTV=findViewById(R.id.wallet_recharge_address)
        copyAddressTV=findViewById(R.id.wallet_recharge_copy)
    }

    private fun setupCopyButton() {
        copyAddressTV.setOnClickListener {
            // Copies whatever the address view currently shows, which is the layout's text if the
            // load has not finished.
            copy(addressTV.text.toString())
            DialogUtils.showToast(this,"已复制")
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wallet_recharge_activity)
        initViews()
        setupCopyButton()
        // Runs last, because its callbacks write into views bound by initViews.
        loadAddress()
    }
}
