/*
 * Shows the signed-in user's votes in three tabbed pages and a dismissible banner with their
 * average prediction accuracy. Each page is a UserVoteFragment told which votes to list by a
 * "status" argument of 0, 1 or 2. onCreate builds the views and pager, then attaches listeners,
 * then loads the banner. Closing the banner hides it and stores the current time under
 * "closeAvgTime" in PrefsStore. loadAvgPrediction reads that timestamp to decide whether to show
 * the banner and fetch the figure from UserRepository.
 */
package com.brinonia.app.pages.user

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.models.Pager
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore

class UserVoteActivity : BaseAuthActivity() {

    lateinit private var backTV: TextView
    lateinit private var typeTL: TabLayout
    lateinit private var pagerVP: ViewPager
    lateinit private var pageAdapter: PagerFragmentAdapter

    lateinit private var avgPredictionLL: LinearLayout
    lateinit private var avgPredictionTV: TextView
    lateinit private var closeAvgIV: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_vote)
        initViews()
        setListeners()
        loadAvgPrediction()
    }

    private fun initViews() {
        backTV = findViewById(R.id.user_vote_back)
        typeTL = findViewById(R.id.user_vote_status)
        pagerVP = findViewById(R.id.user_vote_pager)
        avgPredictionLL = findViewById(R.id.user_vote_avg_prediction_box)
        avgPredictionTV = findViewById(R.id.user_vote_avg_prediction)
        closeAvgIV = findViewById(R.id.user_vote_avg_close)
        pageAdapter = PagerFragmentAdapter(supportFragmentManager)

        // Each page gets its own fragment instance; only the "status" argument differs.
        var allFragment = UserVoteFragment()
        val allFragmentBundle = Bundle()
        allFragmentBundle.putInt("status", 0)
        allFragment.arguments = allFragmentBundle
        // Pages are added in order, so the first Pager value matches both the fragment's status
        // and its pager position.
        pageAdapter.addPage(Pager(0, allFragment, "全部"))
        var votingFragment = UserVoteFragment()
        val votingFragmentBundle = Bundle()
        votingFragmentBundle.putInt("status", 1)
        votingFragment.arguments = votingFragmentBundle
        pageAdapter.addPage(Pager(1, votingFragment, "投票中"))
        var settledFragment = UserVoteFragment()
        val settledFragmentBundle = Bundle()
        settledFragmentBundle.putInt("status", 2)
        settledFragment.arguments = settledFragmentBundle
        pageAdapter.addPage(Pager(2, settledFragment, "已结算"))

        pagerVP.adapter = pageAdapter
        // The tabs are built from the pager's adapter, so this must run after the adapter is set
        // and every page has been added.
        typeTL.setupWithViewPager(pagerVP)
    }

    private fun setListeners() {
        backTV.setOnClickListener { finish() }
        closeAvgIV.setOnClickListener {
            avgPredictionLL.visibility = View.GONE
            // The current epoch milliseconds are stored as a string. loadAvgPrediction reads this
            // value only when the screen is created, so the stored time affects later launches;
            // here the box is simply hidden.
            PrefsStore.saveString(this@UserVoteActivity, "closeAvgTime", (System.currentTimeMillis().toString()))
        }
    }

    // The average prediction box stays hidden only if the user closed it today
    private fun loadAvgPrediction(refresh: Boolean = false) {
        // A non-empty value means the box was closed at some earlier time.
        if (PrefsStore.getString(this@UserVoteActivity, "closeAvgTime").length > 0) {
            // The stored string is parsed back into the millisecond timestamp written by the close
            // listener. Its relative-day label decides whether the box shows again.
            if (CommonUtils.formatRelativeDay(PrefsStore.getString(this@UserVoteActivity, "closeAvgTime").toLong()) != "今天") {
                avgPredictionLL.visibility = View.VISIBLE
                // refresh is passed through unchanged; the only caller, onCreate, uses the default
                // false.
                UserRepository.fetchPredictiveAccuracy(this@UserVoteActivity, refresh, {
                    avgPredictionTV.text = "${it}%"
                }, {
                    // The error pair carries a code first and a message second. A non-empty
                    // message is shown as is; otherwise the code goes to handleErrorCode. A
                    // generic toast with the code appears only when handleErrorCode returns false.
                    if (it.second.length > 0) {
                        DialogUtils.showToast(this@UserVoteActivity, it.second)
                    } else if (!DialogUtils.handleErrorCode(this@UserVoteActivity, it.first)) {
                        DialogUtils.showToast(this@UserVoteActivity, "获取失败：${it.first}")
                    }
                })
            } else {
                avgPredictionLL.visibility = View.GONE
            }
        } else {
            // No close time has ever been stored, so the box shows and the figure is fetched.
            avgPredictionLL.visibility = View.VISIBLE
            UserRepository.fetchPredictiveAccuracy(this@UserVoteActivity, refresh, {
                avgPredictionTV.text = "${it}%"
            }, {
                if (it.second.length > 0) {
                    DialogUtils.showToast(this@UserVoteActivity, it.second)
                } else if (!DialogUtils.handleErrorCode(this@UserVoteActivity, it.first)) {
                    DialogUtils.showToast(this@UserVoteActivity, "获取失败：${it.first}")
                }
            })
        }
    }

}
