/*
 * Screen for reposting a source item with an optional comment: onCreate reads a Repost parcel from
 * the "payload" extra and finishes at once if it is missing, then finds the views, fills in a
 * preview of the source and wires the listeners. The preview depends on the source type, showing
 * post thumbnails with a count or an article cover with a bold title. The send button passes the
 * source id, the typed text, the sync flag and the source type to CommentDialog.postRepost, and on
 * success returns RESULT_OK with the id and a count to the caller. The sync flag can only be
 * switched on while the input has text, and emptying the input switches it back off.
 */
package com.brinonia.app.pages.common

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.components.CommentDialog
import com.brinonia.app.models.Repost
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils

class RepostActivity: BaseAuthActivity() {
  private lateinit var sendTV: TextView
  private lateinit var backTV: TextView
  private lateinit var srcCoverFL: FrameLayout
  private lateinit var srcContentTV: TextView
  private lateinit var srcCoverCountTV: TextView  // 图片数量
  private lateinit var srcCoverArticleIV: ImageView  // 来源封面：文章
  private lateinit var srcCoverPostIV: ImageView  // 来源封面：帖子
  private lateinit var srcTimeTV: TextView
  private lateinit var inputET: EditText
  private lateinit var syncTV: TextView

  /**
   * Set once in onCreate from the intent; every later !! on it relies on onCreate returning before
   * any listener is set when it is null.
   */
  private var repost: Repost? = null
  /**
   * Sent with the repost; the checkbox and the text watcher keep it false whenever the input is
   * empty, and the checkbox icon is updated together with it.
   */
  private var synced = false  // 是否同步

  private fun initViews() {
    sendTV = findViewById(R.id.zanmsg_repost_send)
    backTV = findViewById(R.id.zanmsg_repost_back)
    srcCoverFL = findViewById(R.id.zanmsg_repost_source_cover)
    srcContentTV = findViewById(R.id.zanmsg_repost_source_content)
    srcCoverCountTV = findViewById(R.id.zanmsg_repost_source_cover_count)
    srcCoverArticleIV = findViewById(R.id.zanmsg_repost_source_cover_article)
    srcCoverPostIV = findViewById(R.id.zanmsg_repost_source_cover_post)
    srcTimeTV = findViewById(R.id.zanmsg_repost_source_time)
    inputET = findViewById(R.id.zanmsg_repost_input)
    syncTV = findViewById(R.id.zanmsg_repost_sync)
  }

  private fun setListeners() {
    backTV.setOnClickListener {
      finish()
    }

    syncTV.setOnClickListener {
      // Toggles the flag, but turning it on is refused while the input is empty, so a tap then
      // changes neither the flag nor the icon.
      if (synced) {
        synced = false
        syncTV.setCompoundDrawablesRelativeWithIntrinsicBounds(
          ResourcesCompat.getDrawable(resources, R.drawable.checkbox_zan, null),
          null, null, null
        )
      } else {
        // 输入框有内容时才能同步
        if (inputET.text.isNotEmpty()) {
          synced = true
          syncTV.setCompoundDrawablesRelativeWithIntrinsicBounds(
            ResourcesCompat.getDrawable(resources, R.mipmap.checkbox_checked, null),
            null, null, null
          )
        }
      }
    }

    inputET.addTextChangedListener(object: TextWatcher {
      // Only reacts to the input becoming empty; typing again does not turn sync back on, the
      // checkbox must be tapped again.
      override fun afterTextChanged(editable: Editable?) {
        // 输入框内容为空时取消同步
        if (inputET.text.isEmpty()) {
          synced = false
          syncTV.setCompoundDrawablesRelativeWithIntrinsicBounds(
            ResourcesCompat.getDrawable(resources, R.drawable.checkbox_zan, null),
            null, null, null
          )
        }
      }

      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
      }

      override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
      }
    })

    sendTV.setOnClickListener {
      // The loading dialog is dismissed in both callbacks, so each outcome path has to keep its
      // dismiss call.
      val dialog = DialogUtils.showLoadingDialog(this@RepostActivity)
      CommentDialog.postRepost(this@RepostActivity, repost!!.id,
        inputET.text.toString(), synced, repost!!.source_type,
        ok = {
          dialog.dismiss()
          DialogUtils.showToast(this@RepostActivity, "转发完成")

          val intent = Intent()
          intent.putExtra("action", "repost")
          intent.putExtra("id", repost!!.id)
          intent.putExtra("count",
            CommonUtils.addNumericOffset(repost!!.reposts))
          setResult(RESULT_OK, intent)
          this@RepostActivity.finish()
        },
        no = { (code, msg) ->
          dialog.dismiss()
          if (msg.isNotEmpty()) {
            // A server message is shown as is; otherwise handleErrorCode gets the code first, and
            // only when it returns false is a generic toast shown, e.g. code 500 gives "转发失败：500".
            DialogUtils.showToast(this@RepostActivity, msg)
          } else {
            if (!DialogUtils.handleErrorCode(this@RepostActivity, code)) {
              DialogUtils.showToast(this@RepostActivity, "转发失败：$code")
            }
          }
        }
      )
    }
  }

  private fun bindSource() {
    if (repost != null) {
      // Only the ZANMSG and ARTICLE source types fill the preview; any other type leaves the views
      // as the layout defines them.
      if (repost!!.source_type == ZanmsgRepostSource.ZANMSG.type) {
        if ((repost?.image_thumbs?.size ?: 0) > 0) {
          srcCoverFL.visibility = View.VISIBLE
          srcCoverPostIV.visibility = View.VISIBLE
          srcCoverCountTV.visibility = View.VISIBLE
          // The badge shows the total thumbnail count while only the first thumbnail is loaded,
          // e.g. three thumbnails give "+3".
          srcCoverCountTV.text = "+${repost!!.image_thumbs!!.size}"
          ImageUtils.loadImage(this, srcCoverPostIV, repost!!.image_thumbs!![0])
        } else {
          srcCoverFL!!.visibility = View.GONE
        }
        srcCoverArticleIV.visibility = View.GONE
        srcContentTV.text = repost!!.content
        srcContentTV.setTypeface(null, Typeface.NORMAL)
        srcTimeTV.text = CommonUtils.formatRelativeTime(repost!!.created_at)
      } else if (repost!!.source_type == ZanmsgRepostSource.ARTICLE.type) {
        srcCoverFL.visibility = View.VISIBLE
        srcCoverPostIV.visibility = View.GONE
        srcCoverCountTV.visibility = View.GONE
        srcCoverArticleIV.visibility = View.VISIBLE
        // The article cover is the first entry of images when that list has any entries.
        ImageUtils.loadImage(this, srcCoverArticleIV, if (repost!!.images!!.size > 0) repost!!.images!![0] else "")
        srcContentTV.text = repost!!.title
        srcContentTV.setTypeface(null, Typeface.BOLD)
        srcTimeTV.text = CommonUtils.formatRelativeTime(repost!!.created_at)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_common_repost)

    repost = intent.getParcelableExtra<Repost>("payload")
    // Returning here skips initViews and setListeners, so no listener can run with a null repost.
    if (repost == null) {
      DialogUtils.showToast(this@RepostActivity, "参数错误")
      this@RepostActivity.finish()
      return
    }
    // setContentView must come before initViews, and the views must be found before bindSource and
    // setListeners use the lateinit fields.
    initViews()
    bindSource()
    setListeners()
  }
}
