/*
 * Shows one article and lets the reader act on it. onCreate reads the "id" extra, binds the views,
 * starts loadArticle, wires the listeners and registers a broadcast receiver. Each successful load
 * stores the article in browseDetail and renders it. The follow, like, collect, delete and report
 * actions all read browseDetail, and the follow, like and collect actions change it in place after
 * their ApiClient call succeeds. Most outcomes are reported back through setResultData as "id",
 * "action" and "count" extras. Collapsing the app bar drives the header's labels, visibility and
 * colour. Follow changes go out as "author_info_updated" broadcasts, and this activity listens for
 * that same action.
 */
package com.brinonia.app.pages.home

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.ArticleRepository
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.broadcasts.AuthorInfoBroadCast
import com.brinonia.app.components.BottomMenu
import com.brinonia.app.components.CommentDialog
import com.brinonia.app.components.RichEditText
import com.brinonia.app.fragments.BlockBottomOperationFragment
import com.brinonia.app.fragments.BlockStatusSpaceFragment
import com.brinonia.app.fragments.CommentListFragment
import com.brinonia.app.models.BrowseDetail
import com.brinonia.app.models.ReportCreate
import com.brinonia.app.models.Repost
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.author.AuthorActivity
import com.brinonia.app.pages.common.ReportActivity
import com.brinonia.app.pages.common.RepostActivity
import com.brinonia.app.pages.main.publish.PublishHelper
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.brinonia.app.util.PrefsStore
import com.brinonia.app.util.ShareHelper
import com.scwang.smartrefresh.layout.SmartRefreshLayout

/**
 * Expects a non-zero "id" long extra and an optional "showVoteResult" boolean. Any result it sets
 * uses RESULT_OK and carries the article id, an action string and a count string.
 */
class HomeBrowseDetailActivity : BaseAuthActivity() {

    // 成员变量
    private lateinit var context : Context

    // 头部
    private lateinit var headContainer : ConstraintLayout
    private lateinit var backTV : TextView
    private lateinit var menuIV : ImageView
    /**
     * The "start" avatar, name and follow label show while the app bar is near expanded. Once the
     * bar has scrolled more than 100 px, they give way to the title in backTV and to
     * headIsFollowGroup.
     */
    private lateinit var headStartAvatarIV : ImageView
    private lateinit var headStartNameTV : TextView
    private lateinit var headStartIsFollowTV : TextView
    private lateinit var headAvatarIV : ImageView
    private lateinit var headIsFollowTV : TextView
    private lateinit var headIsFollowV: View
    /**
     * Every view this Group references gets the same follow-toggle click handler in
     * setupListeners.
     */
    private lateinit var headIsFollowGroup : Group

    // 文章
    private lateinit var titleTV : TextView
    private lateinit var createTimeTV : TextView
    private lateinit var contentRT : RichEditText
    private lateinit var commentCountTV : TextView
    private lateinit var commentOrderTV : TextView
    private lateinit var pagerSRL : SmartRefreshLayout
    private lateinit var appBarLayout : AppBarLayout

    // Fragment
    private lateinit var statusBarFragment : BlockStatusSpaceFragment
    private lateinit var bottomOperationFragment: BlockBottomOperationFragment
    private lateinit var commentFragment : CommentListFragment

    /**
     * Null until the first successful loadArticle callback. Each reload replaces it, and the
     * follow, like and collect success handlers change its fields in place.
     */
    private var browseDetail : BrowseDetail? = null
    /**
     * Shared by toggleCollect and toggleLike, so only one of those requests runs at a time. A tap
     * during a request is dropped, and both the ok and no callbacks clear the flag.
     */
    private var requesting = false
    /**
     * Read from the "id" extra, where 0 means absent. onCreate finishes at once on 0, so every
     * later use sees a non-zero id.
     */
    private var articleId : Long = 0
    /**
     * Stays 0 until UserRepository.fetchUserId calls back, and never changes when the user is
     * logged out. Every self-versus-other check compares the author id with this value as it is at
     * that moment.
     */
    private var currentUserId : Long = 0
    /**
     * Created in registerAuthorReceiver and unregistered in onDestroy. It stays null if onCreate
     * returned early, so onDestroy then skips unregistering.
     */
    private var authorInfoReceiver : AuthorInfoBroadCast? = null

    /**
     * Returns false when no article is loaded, because null == 2 is false. The follow, like,
     * collect, repost and report handlers rely on this before using browseDetail!!.
     */
    private fun isArticleAvailable(): Boolean {
        return browseDetail?.status == 2
    }

    /**
     * Uses the current following flag to choose between POST and DELETE on
     * /user/following/{userId}. On success it flips the flag, broadcasts the new state and clears
     * the user cache. It does not touch the follow buttons itself. The receiver from
     * registerAuthorReceiver listens for the same action and calls updateFollowButtons.
     */
    private fun toggleFollow() {
        if (!isArticleAvailable()) {
            return
        }

        // The author id is captured before the request, so the URL, broadcast and cache clear all
        // use the id the user saw at tap time.
        val userId = browseDetail!!.author.user_id

        if (!browseDetail!!.author.following) {
            ApiClient.postJson(this, "/user/following/$userId", null,
                ok = { _ ->
                    browseDetail!!.author.following = true
                    sendFollowBroadcast(userId, true)
                    UserRepository.clearUserCache(this, userId)
                },
                no = { error -> DialogUtils.showToast(this, error.second) }
            )
        } else {
            // This branch differs from the follow branch on failure. handleErrorCode gets the
            // error code first, and the server message is toasted only when that returns false.
            ApiClient.deleteJson(this, "/user/following/$userId",
                ok = { _ ->
                    browseDetail!!.author.following = false
                    sendFollowBroadcast(userId, false)
                    UserRepository.clearUserCache(this, userId)
                },
                no = { error ->
                    if (!DialogUtils.handleErrorCode(this, error.first)) {
                        DialogUtils.showToast(this, error.second)
                    }
                }
            )
        }
    }

    /**
     * Needs a login and a loaded article. The "type" extra is "self" only when the author id
     * equals currentUserId. While currentUserId is still 0, the author page therefore opens as
     * "other".
     */
    private fun openAuthorPage() {
        if (!checkLogin()) return
        if (browseDetail == null) return
        val intent = Intent(this, AuthorActivity::class.java)
        intent.putExtra("type", if (browseDetail?.author?.user_id == currentUserId) "self" else "other")
        intent.putExtra("userId", browseDetail!!.author.user_id)
        startActivity(intent)
    }

    /**
     * The listener reads "isFollow" with a default of false. A broadcast sent without that extra
     * therefore shows "+ 关注".
     */
    private fun registerAuthorReceiver() {
        authorInfoReceiver = AuthorInfoBroadCast()
        authorInfoReceiver?.setListener { _, intent ->
            updateFollowButtons(intent?.getBooleanExtra("isFollow", false) ?: false)
        }
        registerReceiver(authorInfoReceiver, IntentFilter("author_info_updated"))
    }

    /**
     * Must run before setupListeners and before any loadArticle callback, because both use these
     * lateinit fields. The three fragments are looked up by their layout ids, not created here.
     */
    private fun bindViews() {
        statusBarFragment = supportFragmentManager.findFragmentById(R.id.browse_detail_space_1) as BlockStatusSpaceFragment
        bottomOperationFragment = supportFragmentManager.findFragmentById(R.id.block_operation) as BlockBottomOperationFragment
        commentFragment = supportFragmentManager.findFragmentById(R.id.obj_comment_list) as CommentListFragment
        headContainer = findViewById(R.id.browse_detail_head_box)
        backTV = findViewById(R.id.browse_detail_head_back)
        menuIV = findViewById(R.id.browse_detail_head_menu)
        headStartAvatarIV = findViewById(R.id.browse_detail_head_start_avatar)
        headStartNameTV = findViewById(R.id.browse_detail_head_start_nickname)
        headStartIsFollowTV = findViewById(R.id.browse_detail_head_start_follow)
        headAvatarIV = findViewById(R.id.browse_detail_head_avatar)
        headIsFollowTV = findViewById(R.id.browse_detail_head_is_follow)
        headIsFollowV = findViewById(R.id.browse_detail_head_is_follow_bg)
        headIsFollowGroup = findViewById(R.id.browse_detail_head_is_follow_group)
        titleTV = findViewById(R.id.browse_detail_title)
        createTimeTV = findViewById(R.id.browse_detail_date)
        contentRT = findViewById(R.id.browse_detail_content)
        // The bridge is attached as "sdk" before any HTML is set. loadContent only runs later,
        // from the load callback.
        contentRT.addJavascriptInterface(JsBridge(), "sdk")
        commentCountTV = findViewById(R.id.browse_detail_comment_count)
        commentOrderTV = findViewById(R.id.browse_detail_comment_order)
        pagerSRL = findViewById(R.id.browse_detail_pager)
        appBarLayout = findViewById(R.id.browse_detail_app_bar)
    }

    private fun setupListeners() {
        backTV.setOnClickListener { finish() }

        // Clicks go to each referenced view, because a ConstraintLayout Group is only a helper and
        // is not itself a tappable view.
        headIsFollowGroup.referencedIds.forEach { viewId ->
            findViewById<View>(viewId).setOnClickListener {
                if (checkLogin()) toggleFollow()
            }
        }

        // The menu is rebuilt on every tap, so labels and items match the current state of
        // browseDetail.
        menuIV.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            if (browseDetail == null) return@setOnClickListener
            // The handler below treats ids 0 to 4 as repost and share actions, so these shared
            // items must use those ids.
            var menuItems = CommonUtils.getShareMenuItems()
            // Id 5 is collect. Its label and icon depend on the collected flag.
            menuItems += BottomMenu.Selection(5, if (browseDetail!!.collected) "已收藏" else "收藏", "operating", if (browseDetail!!.collected) 2131558520 else 2131558519)
            // The article's author gets delete (id 6), and anyone else gets report (id 7).
            menuItems = if (browseDetail!!.author.user_id == currentUserId) {
                menuItems + BottomMenu.Selection(6, "删除", "operating", 2131558521)
            } else {
                menuItems + BottomMenu.Selection(7, "举报", "operating", 2131558523)
            }
            // The elvis operator binds tighter than !=. With no author, the right side becomes
            // currentUserId, the test is false and no follow item is added.
            if (currentUserId != browseDetail?.author?.user_id ?: currentUserId) {
                // The item reads "关注" only when following is exactly false; any other value shows
                // "取关".
                menuItems += BottomMenu.Selection(8, if (browseDetail?.author?.following == false) {
                    "关注"
                } else {
                    "取关"
                }, "operating", if (browseDetail?.author?.following == false) {
                    2131558522
                } else {
                    2131558518
                })
            }
            BottomMenu.show(supportFragmentManager, menuItems) { selectId ->
                when (selectId) {
                    0 -> {
                        repostArticle()
                    }
                    1 -> {
                        ShareHelper.showComingSoon(this, "weibo")
                    }
                    2 -> {
                        ShareHelper.showComingSoon(this, "wechat")
                    }
                    3 -> {
                        ShareHelper.showComingSoon(this, "moments")
                    }
                    4 -> {
                        ShareHelper.showComingSoon(this, "qq")
                    }
                    5 -> {
                        toggleCollect()
                    }
                    6 -> {
                        // Deletion runs only on an explicit true from the confirm dialog; cancel
                        // or dismiss does nothing.
                        DialogUtils.showAlertDialog(this, "确定要删除吗", null, "确定", "取消") { clicked ->
                            if (clicked == true) {
                                deleteArticle()
                            }
                        }
                    }
                    7 -> {
                        // The report payload uses the first rendered image src, or "" when the
                        // content has no images.
                        if(isArticleAvailable()) {
                            val intent = Intent(this, ReportActivity::class.java)
                            intent.putExtra("payload", ReportCreate(articleId, ZanmsgRepostSource.ARTICLE.type, false, false, browseDetail!!.title, browseDetail!!.content, if (contentRT.getImageSrcArr().size > 0) contentRT.getImageSrcArr()[0] else "", 1, "", browseDetail!!.published_at, ""))
                            startActivity(intent)
                        }
                    }
                    8 -> {
                        toggleFollow()
                    }
                }
            }
        }

        // verticalOffset is 0 when the bar is fully expanded and grows negative as it collapses.
        // alpha is -verticalOffset/100, capped at 1. For example, -30 gives 0.3 and the second
        // colour, -60 gives 0.6 and the first colour, and -150 gives 1.0, shows the title and
        // hides the start avatar and name.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            var alpha = ((verticalOffset * -1).toDouble() * 1.0) / 100.0
            if (alpha > 1) {
                alpha = 1.0
            }
            if (verticalOffset < -100) {
                backTV.setText(browseDetail?.title ?: "")
                headStartAvatarIV.setVisibility(View.GONE)
                headStartNameTV.setVisibility(View.GONE)
            } else {
                backTV.setText("")
                headStartAvatarIV.setVisibility(View.VISIBLE)
                headStartNameTV.setVisibility(View.VISIBLE)
            }
            // The elvis operator binds first, so a missing detail compares -1 with currentUserId.
            // On the author's own article this block is skipped, so the follow controls that
            // renderDetail hid stay hidden while scrolling.
            if (browseDetail?.author?.user_id ?: -1L != currentUserId) {
                if (verticalOffset < -100) {
                    headIsFollowGroup.setVisibility(View.VISIBLE)
                    headStartIsFollowTV.setVisibility(View.GONE)
                } else {
                    headIsFollowGroup.setVisibility(View.GONE)
                    headStartIsFollowTV.setVisibility(View.VISIBLE)
                }
            }
            // alpha passes 0.5 once the bar has scrolled more than 50 px. The header and
            // status-bar space switch colour together.
            if (alpha > 0.5) {
                headContainer.setBackgroundColor(ContextCompat.getColor(applicationContext, 2131034228))
                statusBarFragment.setSpaceStyle(2131034228)
            } else {
                headContainer.setBackgroundColor(ContextCompat.getColor(applicationContext, 2131034238))
                statusBarFragment.setSpaceStyle(2131034238)
            }
        })

        headStartNameTV.setOnClickListener { openAuthorPage() }
        headStartAvatarIV.setOnClickListener { openAuthorPage() }
        headStartIsFollowTV.setOnClickListener {
            if (checkLogin()) toggleFollow()
        }

        // Pull-to-refresh reloads with withCache true. The load callback ends the refresh on
        // success or failure. When logged out, the refresh is also ended and no-more-data is reset
        // right away.
        pagerSRL.setOnRefreshListener { _ ->
            loadArticle(true)
            if (PrefsStore.getString(this, "token").isEmpty()) {
                pagerSRL.resetNoMoreData()
                pagerSRL.finishRefresh(true)
            }
        }

        // Asks the comment list for its next page, then sets the callback that ends the load-more
        // gesture. true keeps load-more available, and false marks no more data.
        pagerSRL.setOnLoadMoreListener { _ ->
            commentFragment.loadComments(true, true)
            commentFragment.setOnLoadCallback { arg ->
                if (arg) {
                    pagerSRL.finishLoadMore(true)
                } else {
                    pagerSRL.finishLoadMoreWithNoMoreData()
                }
            }
        }

        // Computes the sort menu anchor at the label's right edge in window coordinates. The label
        // height is added when the status bar is taller than 80 or the API level is 22 or lower.
        // For a 120×40 label at (500, 300) on API 22, the anchor is (620, 340). On API 28 with a
        // 72 px status bar, it is (620, 300).
        commentOrderTV.setOnClickListener {
            val lls = intArrayOf(0,0)
            it.getLocationInWindow(lls)
            lls[0] += it.getWidth()
            lls[1] += if (CommonUtils.getStatusBarHeight(this).toInt() > 80 || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) it.getHeight() else 0
            // The label reads "最新" only when the chosen sort equals latestSort; any other choice
            // shows "最热".
            commentFragment.showSortMenu(lls) { arg ->
                if (arg == commentFragment.latestSort) {
                    commentOrderTV.setText("最新")
                } else {
                    commentOrderTV.setText("最热")
                }
            }
        }

        // Opens the comment dialog only when logged in, with the author's nickname (or ""). Empty
        // text sends nothing.
        bottomOperationFragment.setCommentInputListener {
            if (checkLogin()) {
                val userName = browseDetail?.author?.nickname ?: ""
                CommentDialog.showReposts(supportFragmentManager, userName, { commentVal, imgHigh ->
                    if (commentVal.isNotEmpty()) {
                        val loadingDialog = DialogUtils.showLoadingDialog(this, "正在评论")
                        CommentDialog.sendComment(this, articleId, commentVal, imgHigh, ZanmsgRepostSource.ARTICLE.type, {
                            loadingDialog.dismiss()
                            DialogUtils.showToast(this, "评论已发表")
                            // Reloads the comment list from the start so the new comment appears.
                            commentFragment.loadComments(true)
                            // The reload writes the fresh comment count as the result.
                            loadArticle(true, "comment")
                        }, { reCode ->
                            loadingDialog.dismiss()
                            // A server message is shown as is. Otherwise handleErrorCode gets the
                            // code, and a toast with the raw code appears only if that returns
                            // false.
                            if (reCode.second.isNotEmpty()) {
                                DialogUtils.showToast(this, reCode.second)
                            } else {
                                if (!DialogUtils.handleErrorCode(this, reCode.first)) {
                                    DialogUtils.showToast(this, "评论失败：" + reCode.first)
                                }
                            }
                        })
                    }
                }, false, "article_$articleId")
            }
        }
        bottomOperationFragment.setCommentListener {
            // Collapses the app bar.
            appBarLayout.setExpanded(false)
        }
        bottomOperationFragment.setRepostListener {
            repostArticle()
        }
        bottomOperationFragment.setLikeListener {
            toggleLike()
        }
    }

    /**
     * Returns false for an empty stored token, after a toast and a launch of AuthActivity with
     * FLAG_ACTIVITY_CLEAR_TOP. Because of that launch, callers simply return on false.
     */
    private fun checkLogin(): Boolean {
        val token = PrefsStore.getString(this, "token")
        if (token.isEmpty()) {
            DialogUtils.showToast(this, "未登录，请先登录")
            val intent = Intent(this, AuthActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            return false
        }
        return true
    }

    /**
     * Guards run in this order: availability, login, then the requesting flag. A collected article
     * gets DELETE on /articles/{id}/collection, otherwise PUT with an empty body. Success adjusts
     * collects by +1 or -1, flips collected, calls ArticleRepository.clearBrowseDetail and rebinds
     * the bottom bar. It sets no activity result.
     */
    private fun toggleCollect() {
        if (!isArticleAvailable()) {
            return
        }
        if (!checkLogin()) {
            return
        }

        if (requesting) {
            return
        }
        requesting = true
        val currentArticleId = browseDetail!!.id
        if (!browseDetail!!.collected) {
            ApiClient.putJson(this, "/articles/$currentArticleId/collection", emptyMap(),
                ok = { _ ->
                    browseDetail!!.collects = CommonUtils.addNumericOffset(browseDetail!!.collects, 1)
                    browseDetail!!.collected = true
                    ArticleRepository.clearBrowseDetail(this, articleId)
                    DialogUtils.showToast(this, "收藏成功")
                    requesting = false
                    bottomOperationFragment.bindData(browseDetail)
                },
                no = { error ->
                    requesting = false
                    if (error.second.isNotEmpty()) {
                        // Failure handling matches the comment send: server message first, then
                        // handleErrorCode, then a toast with the code.
                        DialogUtils.showToast(this, error.second)
                    } else {
                        if (!DialogUtils.handleErrorCode(this, error.first)) {
                            DialogUtils.showToast(this, "收藏失败：" + error.first)
                        }
                    }
                }
            )
        } else {
            ApiClient.deleteJson(this, "/articles/$currentArticleId/collection",
                ok = { _ ->
                    browseDetail!!.collects = CommonUtils.addNumericOffset(browseDetail!!.collects, -1)
                    DialogUtils.showToast(this, "取消成功")
                    ArticleRepository.clearBrowseDetail(this, articleId)
                    browseDetail!!.collected = false
                    requesting = false
                    bottomOperationFragment.bindData(browseDetail)
                },
                no = { error ->
                    requesting = false
                    if (error.second.isNotEmpty()) {
                        DialogUtils.showToast(this, error.second)
                    } else {
                        if (!DialogUtils.handleErrorCode(this, error.first)) {
                            DialogUtils.showToast(this, "取消失败：" + error.first)
                        }
                    }
                }
            )
        }
    }

    /**
     * Reached only from menu id 6, which is offered only when the author id equals currentUserId.
     * On success it sets the "delete" result with the current likes count and closes the screen.
     */
    private fun deleteArticle() {
        val loadingDialog = DialogUtils.showLoadingDialog(this, "正在删除")
        ApiClient.deleteJson(this, "/articles/$articleId",
            ok = { _ ->
                loadingDialog.dismiss()
                ArticleRepository.clearBrowseDetail(this, articleId)
                DialogUtils.showToast(this, "已删除")
                setResultData("delete", browseDetail!!.likes)
                finish()
            },
            no = { error ->
                loadingDialog.dismiss()
                if (error.second.isNotEmpty()) {
                    DialogUtils.showToast(this, error.second)
                } else {
                    if (!DialogUtils.handleErrorCode(this, error.first)) {
                        DialogUtils.showToast(this, "删除失败：" + error.first)
                    }
                }
            }
        )
    }

    /**
     * Guards run in the same order as toggleCollect and share its requesting flag. A liked article
     * gets DELETE on /articles/{id}/like, otherwise PUT. Success adjusts likes, rebinds the bottom
     * bar and sets a "like" or "unlike" result with the new count. setResult replaces any earlier
     * result, so the caller sees only the latest like, unlike, comment, repost or delete outcome.
     */
    private fun toggleLike() {
        if (!isArticleAvailable()) {
            return
        }
        if (!checkLogin()) {
            return
        }

        if (requesting) {
            return
        }
        requesting = true
        if (browseDetail!!.like) {
            ApiClient.deleteJson(this, "/articles/$articleId/like",
                ok = { _ ->
                    requesting = false
                    DialogUtils.showToast(this, "取消点赞")
                    browseDetail!!.like = false
                    browseDetail!!.likes = CommonUtils.addNumericOffset(browseDetail!!.likes, -1)
                    bottomOperationFragment.bindData(browseDetail)
                    setResultData("unlike", browseDetail!!.likes)
                },
                no = { error ->
                    requesting = false
                    if (error.second.isNotEmpty()) {
                        DialogUtils.showToast(this, error.second)
                    } else {
                        if (!DialogUtils.handleErrorCode(this, error.first)) {
                            DialogUtils.showToast(this, "取消点赞失败：" + error.first)
                        }
                    }
                }
            )
        } else {
            ApiClient.putJson(this, "/articles/$articleId/like", emptyMap(),
                ok = { _ ->
                    requesting = false
                    DialogUtils.showToast(this, "点赞成功")
                    browseDetail!!.like = true
                    browseDetail!!.likes = CommonUtils.addNumericOffset(browseDetail!!.likes)
                    bottomOperationFragment.bindData(browseDetail)
                    setResultData("like", browseDetail!!.likes)
                },
                no = { error ->
                    requesting = false
                    if (error.second.isNotEmpty()) {
                        DialogUtils.showToast(this, error.second)
                    } else {
                        if (!DialogUtils.handleErrorCode(this, error.first)) {
                            DialogUtils.showToast(this, "点赞失败：" + error.first)
                        }
                    }
                }
            )
        }
    }

    /**
     * Fills both image-list arguments of the payload from the rendered content. The screen is
     * opened for a result so a finished repost triggers a reload.
     */
    private fun repostArticle() {
        if (!isArticleAvailable()) {
            return
        }
        if (!checkLogin()) {
            return
        }

        val intent = Intent(this, RepostActivity::class.java)
        intent.putExtra("payload", Repost(ZanmsgRepostSource.ARTICLE.type, browseDetail!!.id, browseDetail!!.author, browseDetail!!.title, browseDetail!!.content, false, contentRT.getImageSrcArr(), contentRT.getImageSrcArr(), browseDetail!!.published_at, browseDetail!!.reposts))
        // 992: 转发页面的请求码
        startActivityForResult(intent, 992)
    }

    /**
     * Non-OK results are ignored. For request 992, the article is reloaded with action "repost",
     * so the returned count is the fresh reposts value, not anything in data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) {
            return
        }
        if (requestCode == 992) {
            data?.getLongExtra("id", 0)
            data?.getStringExtra("count")
            loadArticle(true, "repost")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flags are added before super.onCreate and setContentView. The translucent
        // status bar lets content draw underneath it.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        setStatusFontDark()

        super.onCreate(savedInstanceState)
        setContentView(2131427362)

        articleId = intent.getLongExtra("id", 0)
        context = this

        // The id is checked before bindViews, so a missing id ends the screen without touching any
        // views or the receiver.
        if (articleId == 0L) {
            DialogUtils.showToast(this, "该文章不存在")
            finish()
            return
        }

        // bindViews runs before loadArticle and setupListeners because both use the lateinit
        // views.
        bindViews()
        loadArticle()
        setupListeners()
        registerAuthorReceiver()

        val token = PrefsStore.getString(this, "token")
        if (token.isNotEmpty()) {
            // currentUserId is filled in asynchronously, so the first render may still compare
            // author ids against 0.
            UserRepository.fetchUserId(this) { uid -> currentUserId = uid }
        } else {
            // Logged-out users cannot page through comments. Refresh still works.
            pagerSRL.setEnableLoadMore(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is unregistered only if it was registered, which does not happen when
        // onCreate exits early for id 0.
        authorInfoReceiver?.let { unregisterReceiver(it) }
    }

    /**
     * Re-enables load-more after finishLoadMoreWithNoMoreData has disabled it.
     */
    fun resetNoMoreData() {
        pagerSRL.resetNoMoreData()
    }

    /**
     * withCache lets the repository return stored detail. withAction ("comment" or "repost") also
     * writes that count into the activity result.
     */
    private fun loadArticle(withCache: Boolean = true, withAction: String? = null) {
        // On success it points the comment list at this article, stores and renders the detail,
        // writes the result when withAction is set and ends the refresh. On failure it ends the
        // refresh. If handleErrorCode does not claim the code, it toasts the message and closes
        // the screen.
        ArticleRepository.loadBrowseDetail(this, articleId, withCache, { it ->
            commentFragment.updateTarget(articleId, ZanmsgRepostSource.ARTICLE.type)
            this.browseDetail = it
            renderDetail(it)
            if (withAction != null) {
                setResultData(withAction, if (withAction == "comment") it.comments else it.reposts)
            }
            pagerSRL.finishRefresh(true)
        }, { reCode ->
            pagerSRL.finishRefresh()
            if (!DialogUtils.handleErrorCode(this, reCode.first)) {
                DialogUtils.showToast(this, reCode.second)
                finish()
            }
        })
    }

    /**
     * Rebinds the bottom bar, body, avatars, title, author name, comment count and date from one
     * detail object. It is called on every successful load, including refreshes.
     */
    private fun renderDetail(detail: BrowseDetail) {
        bottomOperationFragment.bindData(detail)
        loadContent(detail.content)
        ImageUtils.loadImage(this, headStartAvatarIV, detail.author.avatar, -1)
        ImageUtils.loadImage(this, headAvatarIV, detail.author.avatar, -1)
        titleTV.setText(PublishHelper.collapseWhitespace(detail.title))
        headStartNameTV.setText(detail.author.nickname)
        commentCountTV.setText("评论(${detail.comments})")
        // A published_at of 0 means unpublished, so the creation time is shown instead.
        if (detail.published_at != 0L) {
            createTimeTV.setText(CommonUtils.formatRelativeTime(detail.published_at))
        } else {
            createTimeTV.setText(CommonUtils.formatRelativeTime(detail.created_at))
        }
        // Another user's article shows follow buttons matching following. The user's own article
        // hides both follow controls.
        if (currentUserId != detail.author.user_id) {
            updateFollowButtons(detail.author.following)
        } else {
            headStartIsFollowTV.setVisibility(View.GONE)
            headIsFollowGroup.setVisibility(View.GONE)
        }
        detail.like
        if (detail.collected) {
            val drawable = ContextCompat.getDrawable(this, 2131165301)!!
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        }
        // The vote dialog appears only when the article has a vote result and the launching intent
        // asked for it with "showVoteResult".
        if (detail.vote_result != null && intent.getBooleanExtra("showVoteResult", false)) {
            DialogUtils.showVoteDetailDialog(this, detail)
        }
    }

    /**
     * DOM storage is enabled before the HTML is set. Disabling input makes the rich editor
     * read-only, and the 20 px side padding is applied after loading.
     */
    private fun loadContent(html: String) {
        contentRT.settings.setDomStorageEnabled(true)
        contentRT.setHtml(html)
        contentRT.setInputEnabled(false)
        contentRT.setPadding(20, 0, 20, 0)
    }

    /**
     * Both follow labels change text, but only the collapsed header's background and text colour
     * are restyled.
     */
    private fun updateFollowButtons(isFollowing: Boolean) {
        if (isFollowing) {
            headIsFollowTV.setText("已关注")
            headStartIsFollowTV.setText("已关注")
            headIsFollowV.setBackground(ContextCompat.getDrawable(this, 2131165393))
            headIsFollowTV.setTextColor(ContextCompat.getColor(this, 2131034217))
        } else {
            headIsFollowTV.setText("+ 关注")
            headStartIsFollowTV.setText("+ 关注")
            headIsFollowV.setBackground(ContextCompat.getDrawable(this, 2131165395))
            headIsFollowTV.setTextColor(ContextCompat.getColor(this, 2131034198))
        }
    }

    /**
     * "id" is always sent. "isFollow" is added only when follow is non-null. Receivers that read
     * it with a default of false, like the one in registerAuthorReceiver, treat a missing value as
     * not following.
     */
    private fun sendFollowBroadcast(userId: Long, follow: Boolean?) {
        val broadcaseIntent = Intent("author_info_updated")
        broadcaseIntent.putExtra("id", userId)
        if (follow != null) {
            broadcaseIntent.putExtra("isFollow", follow)
        }
        sendBroadcast(broadcaseIntent)
    }

    /**
     * count defaults to "", so every result carries all three extras.
     */
    private fun setResultData(action: String, count: String = "") {
        val data = Intent()
        data.putExtra("id", articleId)
        data.putExtra("action", action)
        data.putExtra("count", count)
        setResult(RESULT_OK, data)
    }

    /**
     * An inner class, so its method can reach context, supportFragmentManager and contentRT of
     * this activity.
     */
    inner class JsBridge {

        /**
         * Page script calls this through "sdk". num is an index into contentRT.getImageSrcArr().
         */
        @JavascriptInterface
        fun showDialog(num: Int) {
            // The image list is read from contentRT when the call arrives, and num is passed on
            // unchanged.
            DialogUtils.showImageBrowse(context, supportFragmentManager, contentRT.getImageSrcArr(), num)
        }
    }
}
