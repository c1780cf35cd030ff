/*
 * Shows the user's article screen: a back button that closes the activity, and a ViewPager that a
 * PagerFragmentAdapter fills with a single UserArticleFragment page. onCreate inflates the layout,
 * then binds views, fills the pager and attaches listeners in that order. setupPager and
 * setupListeners both use lateinit fields that only initViews assigns.
 */
package com.brinonia.app.pages.user.article

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.models.Pager

class UserArticleActivity : BaseAuthActivity() {
  private lateinit var backIV: ImageView
  private lateinit var pagerVP: ViewPager
  private lateinit var pageAdapter: PagerFragmentAdapter

  private fun initViews() {
    backIV = findViewById(R.id.user_article_back)
    val draftTab: TextView = findViewById(R.id.user_article_tab_draft)
    pagerVP = findViewById(R.id.user_article_pager)
    pageAdapter = PagerFragmentAdapter(supportFragmentManager)
  }

  private fun setupListeners() {
    backIV.setOnClickListener {
      finish()
    }
  }

  private fun setupPager() {
    // The page is added before the adapter is attached, so the ViewPager sees it on its first
    // count.
    pageAdapter.addPage(Pager(0, UserArticleFragment(), "草稿箱"))
    pagerVP.adapter = pageAdapter
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.page_user_article)

    initViews()
    setupPager()
    setupListeners()
  }

}
