/*
 * Shows the wallet bill screen, whose only wired behaviour is a back control that closes the
 * activity; onCreate inflates the layout, binds the view, then attaches the click listener.
 */
package com.brinonia.app.pages.user.wallet

import android.os.Bundle
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity

class WalletBillActivity : BaseAuthActivity() {
    private lateinit var backTV:TextView
    private fun initViews()
    {
        backTV=findViewById(R.id.wallet_bill_back)
    }

    private fun initListeners()
    {
        backTV.setOnClickListener { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wallet_bill_activity)
        // The view must be bound before initListeners runs, because the listener is set on the
        // lateinit field.
        initViews()
        initListeners()
    }
}
