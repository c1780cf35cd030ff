/*
 * Shows a read-only, full-height bottom-sheet preview of a post, with title and HTML content taken
 * from the fragment arguments "title" and "content". The time line shows the moment the dialog is
 * built. onCreateDialog inflates the layout, sets it as content, takes the sheet's
 * BottomSheetBehavior and then binds views, listeners and data in that order. onStart later uses
 * that behavior to open the sheet fully and stretch it to the parent's height. The header title
 * stays hidden until the body is scrolled, then fades in as the scroll passes the title's height.
 */
package com.brinonia.app.pages.main.publish

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialogFragment
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.components.MyNestScrollView
import com.brinonia.app.components.RichEditText
import com.brinonia.app.util.CommonUtils

class PublishPreviewDialog : BottomSheetDialogFragment() {

    private lateinit var behavior: BottomSheetBehavior<View>
    private var title: String = ""
    private var content: String = ""
    private lateinit var headBackIV: ImageView
    private lateinit var headTitleTV: TextView
    private lateinit var bodySV: MyNestScrollView
    private lateinit var titleTV: TextView
    private lateinit var timeTV: TextView
    private lateinit var contentRT: RichEditText

    override fun onStart() {
        super.onStart()
        // Opens the sheet fully; skipCollapsed makes a downward drag go straight to hidden instead
        // of stopping at the peek height.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
        if (dialog != null) {
            val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
            // Stretches the sheet container to the full parent height so the preview fills the
            // screen rather than wrapping its content.
            bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val contentView = View.inflate(
            context, R.layout.dialog_preview_publish, null
        )
        // Missing arguments fall back to empty strings, so the preview then shows a blank title
        // and no content.
        title = arguments?.getString("title") ?: ""
        content = arguments?.getString("content") ?: ""
        dialog.setContentView(contentView)
        // The inflated view has a parent only after setContentView above, so this must follow it;
        // behavior is lateinit and onStart() reads it.
        behavior = BottomSheetBehavior.from(contentView.parent as View)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialog.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
        // bindViews must run first, because bindListeners and populateViews read the lateinit
        // views it assigns.
        bindViews(contentView)
        bindListeners()
        populateViews()
        return dialog
    }

    private fun bindViews(contentView: View) {
        headBackIV = contentView.findViewById(R.id.publish_preview_head_back)
        headTitleTV = contentView.findViewById(R.id.publish_preview_head_title)
        bodySV = contentView.findViewById(R.id.publish_preview_body)
        titleTV = contentView.findViewById(R.id.publish_preview_title)
        timeTV = contentView.findViewById(R.id.publish_preview_time)
        contentRT = contentView.findViewById(R.id.publish_preview_content)
        timeTV.text = CommonUtils.formatDateTime(System.currentTimeMillis())
    }

    private fun bindListeners() {
        headBackIV.setOnClickListener {
            dismiss()
        }

        bodySV.setOnScrollListener(object : MyNestScrollView.NestScrollViewScrollListener {
            override fun onScrolledY(currentScrollHeight: Int) {
                // Alpha follows how far the body has scrolled relative to the title height: 60px
                // scrolled over a 120px title gives 0.5. A ratio below 0.2 forces alpha to 0, so
                // small scrolls keep the header title hidden.
                val ratio = currentScrollHeight * 1.0 / titleTV.height
                headTitleTV.alpha = ratio.toFloat()
                if (ratio < 0.2) {
                    headTitleTV.alpha = 0f
                }
            }
        })
    }

    private fun populateViews() {
        titleTV.text = title
        headTitleTV.text = title

        contentRT.settings.domStorageEnabled = true
        contentRT.setHtml(content)
        // The content is set as HTML first and then input is turned off, so the preview shows the
        // text but cannot edit it.
        contentRT.setInputEnabled(false)
        contentRT.setPadding(20, 0, 20, 0)
    }
}
