/*
 * Builds a bar of three text views from a layout and lets the host set the praise entry's label,
 * icon and colour. onCreateView inflates the layout, then bindViews fills the lateinit fields,
 * then setListeners attaches click handlers to them; the handlers read those fields, so bindViews
 * must run first. setPraiseState reads praiseTV and the fragment's context, so call it only after
 * onCreateView has run and while the fragment is attached.
 */
package com.brinonia.app.fragments

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment

class BlockArticleOperationFragment : BaseFragment() {

    private lateinit var rewardTV: TextView
    private lateinit var praiseTV: TextView
    private lateinit var treadTV: TextView

    /**
     * Set by setCallback; passing null clears it.
     */
    private var callback: (() -> Unit)? = null

    private fun bindViews(view: View) {
        rewardTV = view.findViewById(R.id.article_operation_reward)
        praiseTV = view.findViewById(R.id.article_operation_praise)
        treadTV = view.findViewById(R.id.article_operation_tread)
    }

    private fun setListeners() {
        rewardTV.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {

            }
        })

        praiseTV.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {

            }
        })

        treadTV.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {

            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_block_article_operation, container, false)
        bindViews(view)
        setListeners()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setCallback(callback: (() -> Unit)?) {
        this.callback = callback;
    }

    /**
     * cou is shown as given unless it is exactly "0", which shows a fixed label instead. So "12"
     * shows 12, and "00" also shows 00, because only the exact string is matched. active chooses
     * the highlighted or the normal icon and text colour.
     */
    fun setPraiseState(cou: String, active: Boolean) {
        if (cou == "0") {
            praiseTV.text = "点 赞"
        } else {
            praiseTV.text = cou
        }
        if (active) {
            // The first !! throws if the fragment is detached, and the second throws if the
            // drawable cannot be loaded.
            val highlight = ContextCompat.getDrawable(context!!, R.mipmap.ic_article_praise_active)!!
            // setCompoundDrawables draws nothing for a drawable without bounds, so its bounds are
            // set to its minimum size first.
            highlight.setBounds(0, 0, highlight.minimumWidth, highlight.minimumHeight)
            praiseTV.setCompoundDrawables(highlight, null, null, null)
            praiseTV.setTextColor(ResourcesCompat.getColor(resources, R.color.colorFFC21C, null))
        } else {
            val normal = ContextCompat.getDrawable(context!!, R.mipmap.ic_article_praise)!!
            normal.setBounds(0, 0, normal.minimumWidth, normal.minimumHeight)
            praiseTV.setCompoundDrawables(normal, null, null, null)
            praiseTV.setTextColor(ResourcesCompat.getColor(resources, R.color.colorFontA8, null))
        }
    }
}
