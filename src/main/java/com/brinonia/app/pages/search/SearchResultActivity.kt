/*
 * Shows results for a keyword passed in the "search" intent extra across five tabs: a
 * SearchAllFragment at position 0, then four SearchResultFragment instances for the USER,
 * PUBLISHED_ARTICLE, ZANMSG and VOTIGN_ARTICLE types. Each fragment gets the keyword and its
 * Search type through its arguments Bundle. The activity keeps the latest submitted keyword in
 * key. Submitting reloads only the visible tab, and selecting a tab reloads it only when that
 * fragment's own keyword differs from key. onCreate runs bindViews, setupPages and setListeners in
 * that order.
 */
package com.brinonia.app.pages.search

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseInputActivity
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.models.Pager
import com.brinonia.app.models.Search

class SearchResultActivity : BaseInputActivity() {
    private lateinit var keyET: EditText;
    private lateinit var backIV: ImageView;
    private lateinit var typeTL: TabLayout;
    private lateinit var pageAdapter: PagerFragmentAdapter;
    lateinit var pagerVP: ViewPager;
     /**
      * The keyword last submitted. Tabs compare their stored keyword with it to decide whether to
      * reload.
      */
     var key:String = ""

     private fun bindViews() {
         keyET = findViewById(R.id.search_result_key)
         backIV = findViewById(R.id.search_result_back)
         typeTL = findViewById(R.id.search_result_type)
         pageAdapter = PagerFragmentAdapter(supportFragmentManager);
         pagerVP = findViewById(R.id.search_result_pager)
     }
     private fun setListeners() {
         backIV.setOnClickListener(object : View.OnClickListener {
             override fun onClick(v: View) {
                 finish();
             }
         })
         keyET.setOnEditorActionListener(object : TextView.OnEditorActionListener {
             override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                 key = v.text.toString()
                 // Position 0 is the only SearchAllFragment, and every other position is a
                 // SearchResultFragment, matching the order pages are added in setupPages.
                 if (pagerVP.currentItem==0) (pageAdapter.getItem(pagerVP.currentItem) as SearchAllFragment).loadSearchData(false)
                 else (pageAdapter.getItem(pagerVP.currentItem) as SearchResultFragment).loadData(false);
                 hideKeyboard(currentFocus?.windowToken)
                 return false
             }
         })
         keyET.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> };
         pagerVP.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
             override fun onPageScrollStateChanged(state: Int) {}
             override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
             override fun onPageSelected(position: Int) {
                 if (position==0) {
                     // Example: the user submits a new keyword on tab 0, then swipes to tab 2. Tab
                     // 2's getKey2 still differs from key, so it reloads, while a tab whose
                     // keyword already equals key is left as it is.
                     if (key != (pageAdapter.getItem(position) as SearchAllFragment).searchKey) {
                         (pageAdapter.getItem(position) as SearchAllFragment).loadSearchData(false)
                     }
                 } else {
                     if (key != (pageAdapter.getItem(position) as SearchResultFragment).getKey2()) {
                         (pageAdapter.getItem(position) as SearchResultFragment).loadData(false)
                     }
                 }
             }
         })
     }
     private fun setupPages() {
         // key is a non-null String, so the starting intent has to carry a "search" string extra.
         key = intent.getStringExtra("search")
         keyET.setText(key, TextView.BufferType.EDITABLE);

         var fragment1 = SearchAllFragment();
         val bundle1 = Bundle();
         // All five bundles read keyET just after it was set from key, so each fragment starts
         // with the same keyword.
         bundle1.putString("search", keyET.text.toString())
         bundle1.putInt("type", Search.ALL.type);
         fragment1.arguments = bundle1;
         // Each Pager's first argument equals the adapter position it is added at (0 to 4), and
         // the third argument is the tab's label.
         pageAdapter.addPage(Pager(0, fragment1,"综合"));

         var fragment2:SearchResultFragment =  SearchResultFragment();
         val bundle2 =  Bundle();
         bundle2.putString("search", keyET.text.toString())
         bundle2.putInt("type", Search.USER.type);
         fragment2.arguments = bundle2;
         pageAdapter.addPage(Pager(1, fragment2,"用户"));

         var fragment3:SearchResultFragment =  SearchResultFragment();
         val bundle3 =  Bundle();
         bundle3.putString("search", keyET.text.toString())
         bundle3.putInt("type", Search.PUBLISHED_ARTICLE.type);
         fragment3.arguments = bundle3;
         pageAdapter.addPage(Pager(2, fragment3,"文章"));

         var fragment4:SearchResultFragment =  SearchResultFragment();
         val bundle4 =  Bundle();
         bundle4.putString("search", keyET.text.toString())
         bundle4.putInt("type", Search.ZANMSG.type);
         fragment4.arguments = bundle4;
         pageAdapter.addPage(Pager(3, fragment4,"实时"));

         var fragment5:SearchResultFragment =  SearchResultFragment();
         val bundle5 =  Bundle();
         bundle5.putString("search", keyET.text.toString())
         bundle5.putInt("type", Search.VOTIGN_ARTICLE.type);
         fragment5.arguments = bundle5;
         pageAdapter.addPage(Pager(4, fragment5,"投票"));

         // The adapter is assigned before setupWithViewPager, because TabLayout builds its tabs
         // from the adapter it finds on the pager.
         pagerVP.adapter = pageAdapter
         typeTL.setupWithViewPager(pagerVP);
     }
     override fun onCreate(savedInstanceState: Bundle?) {
         super.onCreate(savedInstanceState)
         setContentView(R.layout.activity_search_result)
         bindViews()
         setupPages();
         setListeners();
     }
}
