/*
 * Runs a two-page search screen: page 0 is a history fragment, and page 1 is a results fragment
 * whose class depends on the "searchType" intent extra. onCreate reads that extra before
 * bindViews, setListeners and setupPages run, so setupPages adds the matching result fragment and
 * performSearch later casts page 1 to that same class. Submitting from the keyboard hands the
 * typed text to page 1 and switches to it, while the cancel text steps back to page 0 or closes
 * the activity. The clear icon is shown only while the input holds text.
 */
package com.brinonia.app.pages.search

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.components.NoSwipeViewPager
import com.brinonia.app.models.Pager
import com.brinonia.app.models.SearchType

class SearchActivity : BaseAuthActivity() {
    private lateinit var cancelTV: TextView;
    lateinit var keyET: EditText;
    private lateinit var clearIV: ImageView;
    private lateinit var pagerNSVP: NoSwipeViewPager;
    private lateinit var pageAdapter: PagerFragmentAdapter;
    /**
     * Starts as ZANS and is replaced in onCreate by the intent's "searchType" extra, which also
     * falls back to ZANS when absent.
     */
    private var searchType: Int = SearchType.ZANS.type;


    private fun performSearch(keyword: String) {
         // The keyword is read from keyET again rather than from the parameter, and the cast must
         // match the class setupPages added for the same searchType or it throws
         // ClassCastException.
         if (searchType == SearchType.ZANS.type) {
             (pageAdapter.getItem(1) as SearchResultFragment2).setKeyword(keyET.text.toString())
         } else {
             (pageAdapter.getItem(1) as AuthorSearchFragment).setKeyword(keyET.text.toString())
         }
         pagerNSVP.setCurrentItem(1);//搜索結果頁
     }
    private fun bindViews() {
        cancelTV = findViewById(R.id.search_cancel)
        keyET = findViewById(R.id.search_key)
        clearIV = findViewById(R.id.search_clear)
        pagerNSVP = findViewById(R.id.search_pager)
        // The adapter is attached while still empty, and setupPages fills it in afterwards.
        pageAdapter =  PagerFragmentAdapter(supportFragmentManager);
        pagerNSVP.setAdapter(pageAdapter)
    }
    private fun setListeners() {
         cancelTV.setOnClickListener(object : View.OnClickListener {
             override fun onClick(v: View) {
                 // On the results page, cancel returns to history, and only on the history page
                 // does it close the activity.
                 if (pagerNSVP.getCurrentItem() == 1) pagerNSVP.setCurrentItem(0) else finish();
             }
         })
        keyET.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                cancelTV.visibility =  android.widget.TextView.VISIBLE;
            }
        })
         keyET.setOnEditorActionListener(object : TextView.OnEditorActionListener {
             override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                 performSearch(v.text.toString())
                 // Returning false reports the editor action as unhandled, so the platform's
                 // default handling for that action still runs.
                 hideKeyboard(currentFocus?.windowToken)
                 return false
             }
         })

         clearIV.setOnClickListener(object : View.OnClickListener {
             override fun onClick(view : View) {
                 // Clearing the text fires afterTextChanged below, which hides this icon again.
                 keyET.setText("");
             }
         });
         keyET.addTextChangedListener(object: TextWatcher {
             override fun afterTextChanged(s: Editable?) {
                 // Any non-empty text shows the clear icon, and an empty field hides it without
                 // keeping its space.
                 if (keyET.getText().toString() != "") clearIV.visibility = View.VISIBLE
                 else  clearIV.visibility = View.GONE
             }
             override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
             override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
         })
     }
    private fun setupPages() {
         pageAdapter.addPage(Pager(0, SearchHistoryFragment()));// 搜索歷史頁面
         if (searchType == SearchType.ZANS.type) {
             // Index 1 is the position performSearch casts and switches to.
             pageAdapter.addPage(Pager(1, SearchResultFragment2()));// 搜索結果頁
         } else {
             pageAdapter.addPage(Pager(1, AuthorSearchFragment()));// 搜索結果頁
         }
         pagerNSVP.setCurrentItem(0)
     }

    override fun finish() {
        super.finish()
        // Plays the closing animation on every finish, including the one from the cancel text.
        overridePendingTransition(R.anim.activity_push_left_out, R.anim.activity_push_right_in)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
         // The window flags are added before super.onCreate and setContentView, so they are in
         // place before the layout is inflated.
         window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
         window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
         super.onCreate(savedInstanceState)
         overridePendingTransition(R.anim.activity_push_right_in2, R.anim.activity_push_left_out2)
         setContentView(R.layout.activity_search)
         // searchType has to be set here, before setupPages chooses the result fragment class.
         searchType = getIntent().getIntExtra("searchType", SearchType.ZANS.type)
         bindViews()
         setListeners()
         setupPages()
     }
}
