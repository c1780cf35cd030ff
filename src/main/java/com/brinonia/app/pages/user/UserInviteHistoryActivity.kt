/*
 * Shows the invite history screen and restyles two counters so that a unit label inside each gets
 * a smaller text size. onCreate sets window flags before super.onCreate, then inflates the layout
 * and runs initViews.
 */
package com.brinonia.app.pages.user

import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.SpannableSetItem
import com.brinonia.app.util.CommonUtils

class UserInviteHistoryActivity: BaseAuthActivity() {
    private lateinit var peopleNumTV: TextView
    private lateinit var rewardNumTV: TextView
    private fun initViews() {
        peopleNumTV = findViewById(R.id.user_invite_history_people_num)
        rewardNumTV = findViewById(R.id.user_invite_history_reward_num)
        // The text already set by the layout is wrapped again with a span item for the unit
        // substring, sized from 12 dp converted to sp.
        peopleNumTV.text = CommonUtils.highlightText(peopleNumTV.text.toString(), arrayListOf(SpannableSetItem("人", textSize = CommonUtils.dipToSp(this, 12f))))
        rewardNumTV.text = CommonUtils.highlightText(rewardNumTV.text.toString(), arrayListOf(SpannableSetItem("EDS", textSize = CommonUtils.dipToSp(this, 12f))))

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // These flags are added before super.onCreate and setContentView, so they are in place
        // when the content is laid out.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_invite_history)
        initViews()
    }

}
