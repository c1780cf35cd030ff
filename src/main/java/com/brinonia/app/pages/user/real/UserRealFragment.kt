/*
 * Shows the result of a real-name check inside a pager hosted by UserRealActivity, which it
 * reaches by casting its host activity. onCreateView inflates the layout and binds the five views,
 * then init subscribes to the activity's userRealResult stream. Each emitted status picks which
 * panel and buttons are visible, and is kept in status for the enter button. The enter button and
 * stream errors both move the host pager between pages.
 */
package com.brinonia.app.pages.user.real

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment
import com.brinonia.app.models.RealNameStatus
import com.brinonia.app.models.UserRealRes
import com.brinonia.app.pages.main.publish.PublishArticleActivity

class UserRealFragment : BaseFragment() {
    private lateinit var pendingLayout: LinearLayout
    private lateinit var passLayout: LinearLayout
    private lateinit var rejectLayout: LinearLayout
    private lateinit var enterText: TextView
    private lateinit var publishText: TextView
    /**
     * Starts as PENDING, so a tap on the enter button before any result arrives moves the pager to
     * page 0.
     */
    private var status: Int = RealNameStatus.PENDING.status

    /**
     * Must run after findViewById, because the subscribe callbacks and click listeners touch the
     * lateinit views; a host that is not UserRealActivity throws ClassCastException at the cast.
     */
    @SuppressLint("CheckResult")
    private fun init() {
        (activity as UserRealActivity).userRealResult
            .subscribe({ it: UserRealRes ->
                status = it.status
                // Each known status makes exactly one of the three panels visible, and publish
                // shows only for PASSED; a status matching none of PENDING, PASSED or REJECTED
                // leaves every visibility as it was.
                if (status == RealNameStatus.PENDING.status) {
                    pendingLayout.visibility = View.VISIBLE
                    passLayout.visibility = View.GONE
                    rejectLayout.visibility = View.GONE
                    enterText.visibility = View.GONE
                    publishText.visibility = View.GONE
                } else if (status == RealNameStatus.PASSED.status) {
                    pendingLayout.visibility = View.GONE
                    passLayout.visibility = View.VISIBLE
                    rejectLayout.visibility = View.GONE
                    enterText.visibility = View.VISIBLE
                    publishText.visibility = View.VISIBLE
                    enterText.text = "确 认"
                } else if (status == RealNameStatus.REJECTED.status) {
                    pendingLayout.visibility = View.GONE
                    passLayout.visibility = View.GONE
                    rejectLayout.visibility = View.VISIBLE
                    enterText.visibility = View.VISIBLE
                    publishText.visibility = View.GONE
                    enterText.text = "返 回"
                }
            }, {
                (activity as UserRealActivity).pagerNSVP.setCurrentItem(0)
            })

        // Reads the last stored status: PASSED moves the pager to page 2, while every other value,
        // including the default PENDING, returns to page 0, the same page a stream error selects.
        enterText.setOnClickListener {
            if (status == RealNameStatus.PASSED.status) {
                (activity as UserRealActivity).pagerNSVP.setCurrentItem(2)
            } else {
                (activity as UserRealActivity).pagerNSVP.setCurrentItem(0)
            }
        }

        // Opens the publishing screen as a new activity on top; this fragment stays in the back
        // stack.
        publishText.setOnClickListener {
            val intent = Intent(context, PublishArticleActivity::class.java)
            startActivity(intent)
        }

    }

    private fun findViewById(view: View) {
        pendingLayout = view.findViewById(R.id.fragment_user_real_wait_pending)
        passLayout = view.findViewById(R.id.fragment_user_real_wait_pass)
        rejectLayout = view.findViewById(R.id.fragment_user_real_wait_reject)
        enterText = view.findViewById(R.id.fragment_user_real_wait_enter)
        publishText = view.findViewById(R.id.fragment_user_real_wait_publish)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_user_real, container, false)
        findViewById(view)
        init()
        return view
    }
}
