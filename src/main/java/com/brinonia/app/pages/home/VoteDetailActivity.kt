/*
 * Shows one vote entry by id. It loads the entry through ArticleRepository, renders its title,
 * countdown and HTML body, and lets a logged-in user vote praise or tread, comment, collect or
 * report it. onCreate reads the id, binds the views, starts the load and then attaches listeners.
 * The load callback fills voteDetail, which the menu, comment and collect handlers read later. The
 * random button reloads with source "random", and the returned entry's id replaces voteId, so
 * later requests target the entry on screen.
 */
package com.brinonia.app.pages.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.ArticleRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.components.BottomMenu
import com.brinonia.app.components.CommentDialog
import com.brinonia.app.components.MyNestScrollView
import com.brinonia.app.components.RichEditText
import com.brinonia.app.models.ReportCreate
import com.brinonia.app.models.VoteDetail
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.common.ReportActivity
import com.brinonia.app.pages.main.publish.PublishHelper
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore

/**
 * Holds the current entry and the user's vote state; all server calls use voteId as the article
 * id.
 */
class VoteDetailActivity : BaseAuthActivity() {

    /**
     * Zero means no entry: loadVote closes the screen in that case. After each successful load it
     * takes the loaded entry's id.
     */
    private var voteId = 0L
    /**
     * Set to this in onCreate so JsSdk can open the image browser with it.
     */
    private lateinit var context: Context
    private lateinit var backIV: ImageView
    private lateinit var headTitleTV: TextView
    private lateinit var menuIV: ImageView
    private lateinit var bodySV: MyNestScrollView
    private lateinit var voteTitleTV: TextView
    private lateinit var voteTimeTV: TextView
    private lateinit var contentRT: RichEditText
    private lateinit var praiseBox: View
    private lateinit var praiseTV: TextView
    private lateinit var treadBox: View
    private lateinit var treadTV: TextView
    private lateinit var bottomCommentBox: View
    private lateinit var randomIV: ImageView
    private lateinit var commentBtnTV: TextView

    /**
     * Null until a load returns an entry; a null result from a later load sets it back to null
     * before the screen closes.
     */
    private var voteDetail: VoteDetail? = null
    /**
     * At most one of these two flags is true, and only updateVoteState sets them; either being
     * true blocks further vote taps.
     */
    private var praiseSelected = false
    private var treadSelected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vote_detail)

        // A missing extra gives 0, which loadVote rejects.
        voteId = intent.getLongExtra("id", 0)
        context = this

        // Views must be bound before loadVote, because its success path writes to the lateinit
        // views.
        bindViews()
        loadVote(true, "")
        setListeners()
    }

    private fun bindViews() {
        backIV = findViewById(R.id.vote_detail_head_back)
        headTitleTV = findViewById(R.id.vote_detail_head_title)
        voteTitleTV = findViewById(R.id.vote_detail_title)
        menuIV = findViewById(R.id.vote_detail_head_menu)
        bodySV = findViewById(R.id.vote_detail_body)
        voteTimeTV = findViewById(R.id.vote_detail_time)
        contentRT = findViewById(R.id.vote_detail_content)
        // Page script can reach JsSdk as the global "sdk", for example calling
        // sdk.showDialog(index).
        contentRT.addJavascriptInterface(JsSdk(), "sdk")
        praiseBox = findViewById(R.id.vote_detail_praise_box)
        praiseTV = findViewById(R.id.vote_detail_praise)
        treadBox = findViewById(R.id.vote_detail_tread_box)
        treadTV = findViewById(R.id.vote_detail_tread)
        bottomCommentBox = findViewById(R.id.vote_detail_bottom_comment_box)
        randomIV = findViewById(R.id.vote_detail_bottom_random)
        // This uses the same view id as bottomCommentBox, so the listener set later on
        // commentBtnTV replaces the empty one and a tap on that box opens the comment dialog.
        commentBtnTV = findViewById(R.id.vote_detail_bottom_comment_box)
    }

    private fun setListeners() {
        backIV.setOnClickListener { finish() }

        menuIV.setOnClickListener {
            // Taps before the entry has loaded do nothing.
            if (!checkLogin() || voteDetail == null) return@setOnClickListener
            // Keeps only the first share item, then appends collect (5) and, for entries the user
            // did not post, report (6); the callback's when matches these numbers.
            var items = CommonUtils.getShareMenuItems().take(1).toTypedArray()
            // The label and icon show the collected state at the moment the menu opens;
            // toggleCollect changes that state for the next open.
            items += BottomMenu.Selection(
                5,
                if (voteDetail!!.collected) "已收藏" else "收藏",
                "operating",
                if (voteDetail!!.collected) R.mipmap.ic_menu_collect_active else R.mipmap.ic_menu_collect,
            )
            if (!voteDetail!!.self) {
                items += BottomMenu.Selection(6, "举报", "operating", R.mipmap.ic_menu_report)
            }
            BottomMenu.show(supportFragmentManager, items) { index ->
                when (index) {
                    1 -> showComingSoon("weibo")
                    2 -> showComingSoon("wechat")
                    3 -> showComingSoon("moments")
                    4 -> showComingSoon("qq")
                    5 -> toggleCollect()
                    6 -> {
                        val intent = Intent(this, ReportActivity::class.java)
                        // The report payload uses the entry's title, content and creation time. It
                        // passes the first image found in the rendered content, or "" when there
                        // is none.
                        intent.putExtra(
                            "payload",
                            ReportCreate(
                                voteId,
                                ZanmsgRepostSource.ARTICLE.type,
                                false,
                                false,
                                voteDetail!!.title,
                                voteDetail!!.content,
                                if (contentRT.getImageSrcArr().size > 0) contentRT.getImageSrcArr()[0] else "",
                                1,
                                "",
                                voteDetail!!.created_at,
                                ""
                            )
                        )
                        startActivity(intent)
                    }
                }
            }
        }

        bodySV.setOnScrollListener(object : MyNestScrollView.NestScrollViewScrollListener {
            override fun onScrolledY(scrollY: Int) {
                // Fades the header title in as the body scrolls past the big title. For example,
                // with a 100 px title, scrolling 50 px gives 0.5, under 20 px gives 0 and over 100
                // px is capped at 1.
                var alpha = scrollY * 1.0 / voteTitleTV.height
                headTitleTV.alpha = alpha.toFloat()
                if (alpha > 1) headTitleTV.alpha = 1f
                if (alpha < 0.2) headTitleTV.alpha = 0f
            }
        })

        praiseBox.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            // A vote cannot be changed or repeated on this screen once one is recorded.
            if (praiseSelected || treadSelected) return@setOnClickListener
            // The action code is 0 for praise and 1 for tread, the same codes updateVoteState and
            // detail.action use.
            submitVote(0)
        }

        treadBox.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            if (praiseSelected || treadSelected) return@setOnClickListener
            submitVote(1)
        }

        bottomCommentBox.setOnClickListener { }

        randomIV.setOnClickListener {
            // If nothing comes back the screen shows "no more" and closes; on an error the current
            // entry stays.
            loadVote(true, "random")
        }

        commentBtnTV.setOnClickListener { showCommentDialog() }
    }

    private fun showComingSoon(platform: String) {
        // Every share target shows the same toast.
        DialogUtils.showToast(this, "即将到来")
    }

    private fun checkLogin(): Boolean {
        // Logged in means a non-empty stored token. Otherwise it opens AuthActivity with CLEAR_TOP
        // and returns false, so callers stop.
        if (PrefsStore.getString(this, "token").isEmpty()) {
            DialogUtils.showToast(this, "未登录，请先登录")
            val intent = Intent(this, AuthActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            return false
        }
        return true
    }

    private fun showCommentDialog() {
        if (!checkLogin()) return
        CommentDialog.showComments(
            supportFragmentManager,
            "《" + voteDetail!!.title + "》",
            { comment ->
                if (comment.isEmpty()) return@showComments
                val load = DialogUtils.showLoadingDialog(this, "正在评论")
                // The comment is posted against the article id in the query string.
                ApiClient.postJson(
                    this,
                    "/articles/comments?article_id=$voteId",
                    mapOf("comment" to comment),
                    {
                        load.dismiss()
                        DialogUtils.showToast(this, "评论成功，投票结束后可查看")
                    },
                    { err ->
                        load.dismiss()
                        // err.second is a server message and is shown as is when present.
                        // Otherwise handleErrorCode gets the code first, and the generic toast
                        // with the code appears only when it returns false.
                        if (err.second.isNotEmpty()) {
                            DialogUtils.showToast(this, err.second)
                        } else if (!DialogUtils.handleErrorCode(this, err.first)) {
                            DialogUtils.showToast(this, "评论失败：${err.first}")
                        }
                    }
                )
            },
            false,
            "vote_$voteId"
        )
    }

    private fun loadVote(refresh: Boolean, source: String) {
        // Stops before any request when no id was passed.
        if (voteId == 0L) {
            DialogUtils.showToast(this, "该投票不存在")
            finish()
            return
        }
        // The last argument is true when the stored board_id is 0.
        ArticleRepository.loadVoteDetail(this, voteId, refresh, { detail ->
            voteDetail = detail
            if (detail == null) {
                when (source) {
                    "random" -> DialogUtils.showToast(this, "没有更多")
                    else -> DialogUtils.showToast(this, "该投票不存在")
                }
                finish()
                return@loadVoteDetail
            }
            // A random load can return a different entry, so its id becomes the target for votes,
            // comments and collection.
            voteId = detail.id
            renderVote(detail)
        }, { err ->
            if (err.second.isNotEmpty()) {
                DialogUtils.showToast(this, err.second)
            } else if (!DialogUtils.handleErrorCode(this, err.first)) {
                DialogUtils.showToast(this, "获取失败：${err.first}")
            }
            // Only the first load (empty source) closes the screen on error; a failed random load
            // keeps the entry already shown.
            if (source == "") finish()
        }, source, PrefsStore.getInt2(this, "board_id") == 0)
    }

    private fun submitVote(action: Int) {
        val load = DialogUtils.showLoadingDialog(this, "投票中")
        ApiClient.postJson(
            this,
            "/articles/vote",
            mapOf("action" to action, "article_id" to voteId),
            {
                load.dismiss()
                // The highlight changes only after the server accepts the vote.
                updateVoteState(action)
                DialogUtils.showToast(this, "已投票成功")
            },
            { err ->
                load.dismiss()
                if (err.second.isNotEmpty()) {
                    DialogUtils.showToast(this, err.second)
                } else if (!DialogUtils.handleErrorCode(this, err.first)) {
                    DialogUtils.showToast(this, "投票失败：${err.first}")
                }
            }
        )
    }

    private fun toggleCollect() {
        // Adds the entry to the collection with PUT when it is not collected and removes it with
        // DELETE when it is. The flag flips only in the success callbacks.
        if (!voteDetail!!.collected) {
            ApiClient.putJson(
                this,
                "/articles/$voteId/collection",
                emptyMap(),
                {
                    voteDetail!!.collected = true
                    DialogUtils.showToast(this, "收藏成功")
                },
                { err ->
                    if (err.second.isNotEmpty()) DialogUtils.showToast(this, err.second)
                    else if (!DialogUtils.handleErrorCode(this, err.first)) {
                        DialogUtils.showToast(this, "收藏失败：${err.first}")
                    }
                }
            )
        } else {
            ApiClient.deleteJson(
                this,
                "/articles/$voteId/collection",
                {
                    voteDetail!!.collected = false
                    DialogUtils.showToast(this, "取消收藏")
                },
                { err ->
                    if (err.second.isNotEmpty()) DialogUtils.showToast(this, err.second)
                    else if (!DialogUtils.handleErrorCode(this, err.first)) {
                        DialogUtils.showToast(this, "收藏失败：${err.first}")
                    }
                }
            )
        }
    }

    private fun renderVote(detail: VoteDetail) {
        voteTitleTV.text = PublishHelper.collapseWhitespace(detail.title)
        headTitleTV.text = PublishHelper.collapseWhitespace(detail.title)

        // countdown is in seconds. For example, 7384 gives hour 2 and minute 3, shown as
        // "02小时03分钟"; leftover seconds are dropped and hours are not capped at 24.
        val hour = detail.countdown / 3600
        val minute = (detail.countdown % 3600) / 60
        voteTimeTV.text = "距离投票截止还有" +
            (if (hour < 10) "0" else "") + hour + "小时" +
            (if (minute >= 10) "" else "0") + minute + "分钟"

        renderContent(detail.content)

        // The user's own entry shows no vote buttons; for other entries the saved action restores
        // the highlight, and any value other than 0 or 1 clears it.
        if (!detail.self) {
            praiseBox.visibility = View.VISIBLE
            treadBox.visibility = View.VISIBLE
            when (detail.action) {
                0 -> updateVoteState(0)
                1 -> updateVoteState(1)
                else -> updateVoteState(null)
            }
        } else {
            praiseBox.visibility = View.GONE
            treadBox.visibility = View.GONE
        }
    }

    private fun renderContent(html: String) {
        // DOM storage is enabled before the HTML is loaded. Input is then disabled so the editor
        // acts as a read-only viewer sized to the screen width.
        contentRT.settings.domStorageEnabled = true
        contentRT.setHtml(html)
        contentRT.setInputEnabled(false)
        contentRT.setPadding(20, 0, 20, 0)
        contentRT.setEditorWidth(CommonUtils.getScreenWidth())
    }

    // 0 marks praise, 1 marks tread, anything else clears both
    private fun updateVoteState(vote: Int?) {
        // Writes both flags every time so they can never both be true.
        when (vote) {
            0 -> { praiseSelected = true; treadSelected = false }
            1 -> { praiseSelected = false; treadSelected = true }
            else -> { praiseSelected = false; treadSelected = false }
        }
        val treadIcon = if (treadSelected) ContextCompat.getDrawable(this, R.mipmap.ic_vote_status_tread_active) else ContextCompat.getDrawable(this, R.mipmap.ic_vote_status_tread)
        val praiseIcon = if (praiseSelected) ContextCompat.getDrawable(this, R.mipmap.ic_vote_status_praise_active) else ContextCompat.getDrawable(this, R.mipmap.ic_vote_status_praise)
        val treadBarIcon = if (treadSelected) ContextCompat.getDrawable(this, R.mipmap.vote_bg_down_hover) else ContextCompat.getDrawable(this, R.mipmap.vote_bg_down_default)
        val praiseBarIcon = if (praiseSelected) ContextCompat.getDrawable(this, R.mipmap.vote_bg_up_hover) else ContextCompat.getDrawable(this, R.mipmap.vote_bg_up_default)

        // The icon is placed at the text's start side, which respects layout direction.
        treadTV.setCompoundDrawablesRelativeWithIntrinsicBounds(treadIcon, null, null, null)
        // A selected tread uses colorStatusSuccess and a selected praise uses colorPrimary; an
        // unselected one uses colorWord3.
        treadTV.setTextColor(ResourcesCompat.getColor(resources, if (treadSelected) R.color.colorStatusSuccess else R.color.colorWord3, null))

        praiseTV.setCompoundDrawablesRelativeWithIntrinsicBounds(praiseIcon, null, null, null)
        praiseTV.setTextColor(ResourcesCompat.getColor(resources, if (praiseSelected) R.color.colorPrimary else R.color.colorWord3, null))
    }

    /**
     * Exposed to the content page's script through addJavascriptInterface.
     */
    inner class JsSdk {
        @JavascriptInterface
        fun showDialog(i: Int) {
            // Opens the image browser on all images in the content, starting at position i.
            DialogUtils.showImageBrowse(context, supportFragmentManager, contentRT.getImageSrcArr(), i)
        }
    }
}
