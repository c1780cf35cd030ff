/*
 * Shows eight tutorial pages in a ViewPager, each a TutorialFragment that is told its index
 * through the "currPage" argument. When a fragment reports completion, the pager moves to the next
 * page. After the last page, the main screen starts as a fresh task and "hasTutorial" is stored as
 * 0. onCreate makes the window lay out behind a translucent status bar before building the pager.
 */
package com.brinonia.app.pages.common

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.WindowManager
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.fragments.TutorialFragment
import com.brinonia.app.models.Pager
import com.brinonia.app.pages.main.MainActivity
import com.brinonia.app.util.PrefsStore

class TutorialActivity : BaseAuthActivity() {
    private lateinit var pagerVP : ViewPager
    private lateinit var pageAdapter : PagerFragmentAdapter

    private fun initPager() {
        pagerVP = findViewById(R.id.tutorial_pager)
        val manager = this.supportFragmentManager
        pageAdapter = PagerFragmentAdapter(manager)

        pagerVP.adapter = pageAdapter

        // The range 0..7 is inclusive, so there are 8 pages, and the index 7 in the listener must
        // match this upper bound.
        for( i in 0..7) {
            val tmpFragment = TutorialFragment()
            val args = Bundle()

            args.putInt("currPage", i)
            tmpFragment.arguments = args

            pageAdapter.addPage(Pager(i, tmpFragment))

            val currFragment = pageAdapter.getItem(i) as TutorialFragment

            // Advance to the next page, or open the main screen after the last one
            currFragment.setCompletionListener {
                // The pager's current page is checked when the callback fires, not the loop index
                // i.
                if( pagerVP.currentItem != 7) {
                    pagerVP.currentItem += 1
                } else {
                    val intent = Intent(this@TutorialActivity, MainActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK removes this activity from the back stack,
                    // so pressing back from the main screen cannot return to the tutorial.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)

                    PrefsStore.saveInt(this@TutorialActivity, "hasTutorial", 0)
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        with(window) {
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        setStatusFontDark()
        initPager()
    }
}
