/*
 * Lets the user pick one entry from a list passed in as JSON and hands the pick back to the
 * caller. loadData sets the header from the "title" extra, parses the "chooseData" extra into
 * ChooseModel rows and inflates one view per row. Rows marked selected show their mark and seed
 * chooseRes. A tap overwrites chooseRes and redraws the marks. Both the header back control and
 * the system back key return chooseRes under "res" with RESULT_OK.
 */
package com.brinonia.app.pages.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.ChooseModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ChooseActivity : BaseAuthActivity() {

    private lateinit var backTV: TextView
    private lateinit var chooseLL: LinearLayout
    private lateinit var titleTV: TextView
    private lateinit var chooseData: ArrayList<ChooseModel>

    /**
     * Subclassing TypeToken keeps the generic element type at runtime, so Gson builds ChooseModel
     * objects rather than untyped maps.
     */
    private class ChooseModelListToken : TypeToken<ArrayList<ChooseModel>>() {}

    private fun addChooseItems(list: ArrayList<ChooseModel>, layout: LinearLayout) {
        for (item in list) {
            val cItem = LayoutInflater.from(this).inflate(R.layout.item_choose_filter, chooseLL, false)
            cItem.findViewById<TextView>(R.id.choose_filter_item_title).text = item.title
            if (item.selected) {
                cItem.findViewById<TextView>(R.id.adapter_choose_item_selected).visibility = View.VISIBLE
                // When several rows are preselected, the last one in list order sets chooseRes.
                chooseRes = item.status
            }
            cItem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // chooseRes holds the status of the last tapped row. If nothing is tapped it
                    // keeps the preselected row's status, or 0 when no row is preselected.
                    chooseRes = item.status
                    // The mark appears on the child whose index equals the tapped item's status
                    // and is hidden on every other child. For example, tapping an item with status
                    // 2 shows the mark only on the third row.
                    for (i in 0 until chooseLL.childCount) {
                        if (i == item.status) {
                           chooseLL.getChildAt(i)
                                .findViewById<TextView>(R.id.adapter_choose_item_selected).visibility = View.VISIBLE
                        }else {
                            chooseLL.getChildAt(i).findViewById<TextView>(R.id.adapter_choose_item_selected)
                                    .visibility = View.GONE
                        }
                    }
                }
            })
           layout.addView(cItem)
        }
    }

    private fun bindViews() {
        backTV = findViewById(R.id.activity_choose_back)
        titleTV = findViewById(R.id.activity_choose_title)
        chooseLL = findViewById(R.id.activity_choose_box)
    }

    private fun setBackListener() {
        backTV.setOnClickListener{
            val data = Intent()
            data.putExtra("res", chooseRes)
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    private fun loadData() {
        titleTV.text = intent.getStringExtra("title").toString()
        // A missing extra parses as an empty list, which leaves the box with no rows and chooseRes
        // at 0.
        val seriesStr = intent.getStringExtra("chooseData") ?: "[]"
        chooseData = gson.fromJson(seriesStr, ChooseModelListToken().type)
        val key: String = intent.getStringExtra("key")
        addChooseItems(chooseData, chooseLL)
    }

    /**
     * Both exits read this value, and it holds the chosen item's status field rather than its row
     * position.
     */
    var chooseRes = 0

    override fun onBackPressed() {
        val data = Intent()
        data.putExtra("res", chooseRes)
        setResult(Activity.RESULT_OK, data)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose)
        bindViews()
        loadData()
        setBackListener()
    }


    val gson = Gson()
}
