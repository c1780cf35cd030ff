/*
 * Hosts a two-step transfer flow in a NoSwipeViewPager. Page 0 is UserSearchFragment and page 1 is
 * WalletTransferFragment. transferTarget is a public field left for the pages to read and set, and
 * pagerNSVP is public too. Back on page 1 returns to page 0 instead of closing.
 */
package com.brinonia.app.pages.user.wallet

import android.os.Bundle
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.components.NoSwipeViewPager
import com.brinonia.app.models.AuthorInfo
import com.brinonia.app.models.Pager

class WalletTransferActivity : BaseAuthActivity() {

    lateinit var pagerNSVP: NoSwipeViewPager
    private lateinit var adapter: PagerFragmentAdapter


    var transferTarget: AuthorInfo? = null

    private fun bindViews() {
        pagerNSVP = findViewById(R.id.wallet_transfer_pager)


        adapter = PagerFragmentAdapter(supportFragmentManager)

        pagerNSVP.adapter = adapter
        // Pages are added in this order, so index 1 is the transfer page that onBackPressed checks
        // for.
        adapter.addPage(Pager(0, UserSearchFragment()))
        adapter.addPage(Pager(1, WalletTransferFragment()))

        pagerNSVP.currentItem = 0
    }

    private fun setListeners() {

    }

    override fun onBackPressed() {
        if (pagerNSVP.currentItem == 1)
            pagerNSVP.currentItem = 0
        else {
            finish()
            super.onBackPressed()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_transfer)
        bindViews()
        setListeners()
    }
}
