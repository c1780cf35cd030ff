/*
 * Extension helpers for the screen tests: they read text, click and type by view id, and reach a
 * pager page's list and its rows.
 */
package com.brinonia.app.pages

import android.app.Activity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.PagerFragmentAdapter

/** Small view helpers for the screen tests. */
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
fun View.click(id: Int) = findViewById<View>(id).performClick()
fun Activity.text(id: Int) = window.decorView.text(id)
fun Activity.click(id: Int) = window.decorView.click(id)
fun Activity.input(id: Int, text: String) = findViewById<TextView>(id).setText(text)
/**
 * Needs the page fragment's view to exist; the !! fails the test otherwise.
 */
fun ViewPager.list(page: Int): RecyclerView = (adapter as PagerFragmentAdapter).getItem(page).view!!.findViewById(R.id.smart_list)
/**
 * Only positions that are laid out have a holder.
 */
fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView
/**
 * Null when the list has no adapter.
 */
val RecyclerView.count get() = adapter?.itemCount
