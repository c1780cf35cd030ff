/*
 * Shows the current value and an average value fetched from two repositories, writing "_ _" when a
 * value is negative. onCreate inflates the layout, caches the views, wires the back button and
 * then calls loadData, so every view field is set before any callback uses it. Each request
 * reports failure as a code and message pair: a non-empty message is toasted, otherwise the code
 * goes to DialogUtils and is toasted only if not handled there.
 */
package com.brinonia.app.pages.home

import android.os.Bundle
import android.support.constraint.Group
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.ArticleRepository
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.util.DialogUtils

class MeiDetailActivity : BaseAuthActivity() {

    private lateinit var backIV: ImageView
    private lateinit var currentTV: TextView
    private lateinit var avgTV: TextView
    private lateinit var meiWarningTV: TextView
    private lateinit var meiWarningGP: Group
    /**
     * These lateinit fields throw if read before this runs, so it must precede bindBackListener
     * and loadData.
     */
    private fun initViews() {
        backIV = findViewById(R.id.mei_back)
        currentTV = findViewById(R.id.mei_current_num)
        avgTV = findViewById(R.id.mei_num_avg_num)
        meiWarningTV = findViewById(R.id.mei_warning_tip)
        meiWarningGP = findViewById(R.id.mei_warning_group)
    }

    private fun bindBackListener() {
        backIV.setOnClickListener { finish() }
    }

    private fun loadData() {
        val content = meiWarningTV.text.toString()
        SpannableString(content).apply {
            ContextCompat.getDrawable(this@MeiDetailActivity,R.mipmap.ic_mei_warning)!!.apply {
                // ImageSpan draws the drawable within its bounds, so the icon stays invisible
                // unless bounds are given.
                setBounds(0, 0, this.intrinsicWidth, this.intrinsicHeight)
                // The span covers range 0 to 1, so the icon replaces the first character of the
                // tip text, which therefore needs at least one character.
                setSpan(ImageSpan(this,ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }.also { meiWarningTV.text = it }

        ArticleRepository.loadAvgMei(this,{
            // A negative result such as "-1" means no average and shows the placeholder instead.
            if (it.toDouble() >= 0){
                avgTV.text = it
            }else{
                avgTV.text = "_ _"
            }
        }){
            if (it.second.isNotEmpty()) DialogUtils.showToast(this, it.second)
            else if (!DialogUtils.handleErrorCode(this, it.first)) DialogUtils.showToast(this, "获取失败：${it.first}")
        }

        UserRepository.fetchMei(this,true,{
            // A value of "12.5" is shown and hides the warning, while "-1" shows the placeholder
            // and reveals the warning group.
            if (it.toDouble() >=0){
                currentTV.text = it
                meiWarningGP.visibility = View.GONE
            }else{
                currentTV.text = "_ _"
                meiWarningGP.visibility = View.VISIBLE
            }
        }){
            if (it.second.isNotEmpty()) DialogUtils.showToast(this, it.second)
            else if (!DialogUtils.handleErrorCode(this, it.first)) DialogUtils.showToast(this, "获取失败：${it.first}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        /**设置通知栏为透明状态**/
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mei_detail)
        initViews()
        bindBackListener()
        loadData()
    }
}
