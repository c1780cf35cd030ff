/*
 * Shows one wallet state screen, picked by the "type" string extra on the launching Intent.
 * bindViews first looks up the views in activity_wallet_property. It then switches on the type to
 * set the title, the background image and which buttons are shown, or hides the lock button's
 * parent. The handled types are "lock", "ing", "active", "last" and "profit", and any other value
 * shows a toast and finishes. onCreate must call setContentView before bindViews, because every
 * lookup and the switch depend on that layout.
 */
package com.brinonia.app.pages.user.wallet

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity

class WalletStateActivity : BaseAuthActivity() {

    private lateinit var backTV: TextView
    private lateinit var titleTV: TextView
    private lateinit var bgIV: ImageView
    private lateinit var btnLockTV: FrameLayout
    private lateinit var btnOutTV: FrameLayout
    private lateinit var btnInTV: FrameLayout
    private lateinit var btnUnLockTV: FrameLayout


    private fun bindViews() {
        backTV = findViewById(R.id.wallet_state_back)
        titleTV = findViewById(R.id.wallet_state_title)
        bgIV = findViewById(R.id.wallet_state_bg)

        btnInTV = findViewById(R.id.wallet_state_btn_in)
        btnOutTV = findViewById(R.id.wallet_state_btn_out)
        btnLockTV = findViewById(R.id.wallet_state_btn_lock)
        btnUnLockTV = findViewById(R.id.wallet_state_btn_unlock)

        // A missing extra gives null here and falls to the else branch, just like an unlisted
        // string.
        when(intent.getStringExtra("type")) {
            "lock" -> {
                titleTV.text = "锁仓中EDS"
                // Only the named buttons are changed in each branch, so every other button keeps
                // the visibility set in the layout.
                btnUnLockTV.visibility = View.VISIBLE
                bgIV.setImageResource(R.mipmap.state_lock)
            }
            "ing" -> {
                titleTV.text = "解锁中EDS"
                // hide the container holding the lock button
                (btnLockTV.parent as ViewGroup).visibility = View.GONE
                bgIV.setImageResource(R.mipmap.state_ing)
            }
            "active" -> {
                titleTV.text = "可提现EDS"
                btnInTV.visibility = View.VISIBLE
                btnOutTV.visibility = View.VISIBLE
                bgIV.setImageResource(R.mipmap.state_active)
            }
            "last" -> {
                titleTV.text = "昨日收益"
                (btnLockTV.parent as ViewGroup).visibility = View.GONE
                bgIV.setImageResource(R.mipmap.state_last)
            }
            "profit" -> {
                titleTV.text = "总收益EDS"
                (btnLockTV.parent as ViewGroup).visibility = View.GONE
                bgIV.setImageResource(R.mipmap.state_total)
            }
            else -> {
                Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show()
                // finish only asks for the activity to close, so onCreate still runs setListeners
                // afterwards. That works because every view field was assigned before this switch.
                finish()
            }
        }
    }

    private fun setListeners() {
        backTV.setOnClickListener {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_property)
        bindViews()
        setListeners()
    }
}
