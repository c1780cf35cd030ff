/*
 * Acts as the wallet hub. Four ConstraintLayout tiles each open WalletStateActivity with a "type"
 * extra naming the state it should show, the bill text opens WalletBillActivity and back finishes.
 * bindViews has to run after setContentView and before setListeners, since the listeners are
 * attached to the lateinit views it assigns.
 */
package com.brinonia.app.pages.user.wallet

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity

class WalletTotalActivity : BaseAuthActivity() {

    private lateinit var backTV: TextView
    private lateinit var billTV: TextView

    private lateinit var lockCL: ConstraintLayout
    private lateinit var ingCL: ConstraintLayout
    private lateinit var activeCL: ConstraintLayout
    private lateinit var profitCL: ConstraintLayout


    private fun bindViews() {
        backTV = findViewById(R.id.wallet_total_back)
        billTV = findViewById(R.id.wallet_total_bill)

        lockCL = findViewById(R.id.wallet_total_lock)
        ingCL = findViewById(R.id.wallet_total_ing)
        activeCL = findViewById(R.id.wallet_total_active)
        profitCL = findViewById(R.id.wallet_total_profit)
    }

    private fun setListeners() {
        backTV.setOnClickListener {
            finish()
        }
        billTV.setOnClickListener {
            startActivity(Intent(this@WalletTotalActivity, WalletBillActivity::class.java))
        }
        // These "type" strings must match the branches in WalletStateActivity.bindViews, because
        // an unmatched value makes that screen toast and close at once.
        lockCL.setOnClickListener {
            // apply returns the Intent itself, so the extra is already in place when startActivity
            // receives it.
            startActivity(Intent(this@WalletTotalActivity, WalletStateActivity::class.java).apply {
                this.putExtra("type", "lock")
            })
        }

        ingCL.setOnClickListener {
            startActivity(Intent(this@WalletTotalActivity, WalletStateActivity::class.java).apply {
                this.putExtra("type", "ing")
            })
        }

        activeCL.setOnClickListener {
            startActivity(Intent(this@WalletTotalActivity, WalletStateActivity::class.java).apply {
                this.putExtra("type", "active")
            })
        }

        profitCL.setOnClickListener {
            startActivity(Intent(this@WalletTotalActivity, WalletStateActivity::class.java).apply {
                this.putExtra("type", "profit")
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_total)
        bindViews()
        setListeners()
    }
}
