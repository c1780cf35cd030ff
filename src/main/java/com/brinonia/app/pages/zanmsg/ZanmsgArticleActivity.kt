/*
 * Shows one zanmsg, chosen by the "id" extra of the launching intent. It loads the zanmsg through
 * ZanmsgRepository and renders its author, time, like state and content sections into the views
 * and into the fragments declared in the layout. Like and collect change the local model and the
 * button first and undo the change if the request fails, while follow changes its state only after
 * the server succeeds. Each completed change is reported to the caller through notifyChanged, and
 * follow changes are also broadcast as "author_info_updated". onCreate binds the views before it
 * wires listeners or loads data, because both of those steps read the lateinit fields.
 */
package com.brinonia.app.pages.zanmsg

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseActivity
import com.brinonia.app.broadcasts.AuthorInfoBroadCast
import com.brinonia.app.components.ImageTextView
import com.brinonia.app.fragments.BlockArticleOperationFragment
import com.brinonia.app.fragments.BlockShareFragment
import com.brinonia.app.fragments.CommentListFragment
import com.brinonia.app.models.Section
import com.brinonia.app.models.Zanmsg
import com.brinonia.app.pages.main.publish.SectionBuilder
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import lib.base.app.adapter.ArticleAdapter
import lib.base.app.data.AccountManager
import lib.base.app.data.ZanmsgRepository
import lib.base.app.util.ApiRequest
import lib.base.app.util.CountUtil
import lib.base.app.util.DialogUtil
import lib.base.app.util.ImageLoader

class ZanmsgArticleActivity : BaseActivity() {
    /**
     * Read from the "id" extra, where 0 means the extra is missing and the activity ends in
     * onCreate. Every request path is built from this value.
     */
    private var id: Long = 0
    /**
     * Stays null until the first successful fetch. The like, unlike, collect and uncollect methods
     * dereference it with !!, so they must only be reached after loading.
     */
    var zanmsg: Zanmsg? = null
    /**
     * Stays false until the first fetch succeeds, so initZanmsg never reports "send" for the
     * initial load.
     */
    var isLoaded = false
    /**
     * Set by the AccountManager callback and 0 until that callback runs. resolveZanmsg compares
     * the author id against it to decide whether the follow button is shown.
     */
    var currentUserId: Long = 0
    private lateinit var articleAdapter: ArticleAdapter
    private lateinit var authorInfoBC: AuthorInfoBroadCast
    private lateinit var fragmentOperationBlock: BlockArticleOperationFragment
    private lateinit var fragmentComment: CommentListFragment
    private lateinit var fragmentShare: BlockShareFragment

    private lateinit var backTV: TextView
    private lateinit var titleTV: TextView
    private lateinit var headAvatarIV: ImageView
    private lateinit var nameTV: TextView
    private lateinit var isFollowTV: TextView
    private lateinit var timeTV: TextView
    private lateinit var contentRV: RecyclerView
    private lateinit var btnIV: ImageView

    private lateinit var bottomShareFL: FrameLayout
    private lateinit var bottomCommentFL: FrameLayout
    private lateinit var bottomLikeFL: FrameLayout
    private lateinit var pagerSRL: SmartRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zanmsg_article)

        id = intent.getLongExtra("id", 0)

        // Returns before any view is bound or the receiver is registered, which is why onDestroy
        // checks whether authorInfoBC is initialized.
        if (id == 0L) {
            DialogUtil.showToast(this, "该文章不存在")
            finish()
            return
        }
        AccountManager.getUserId(this) {
            currentUserId = it
        }
        // bindViews must run first, since setListeners, initZanmsg and resolveZanmsg all use the
        // lateinit fields it assigns.
        bindViews()
        setListeners()
        initZanmsg(true, false)
        registerAuthorBroadcast()
    }

    private fun bindViews() {
        // Each fragment is looked up by its container id, so it must be declared in the layout.
        // The cast throws if it is absent or of another type.
        fragmentOperationBlock = supportFragmentManager.findFragmentById(R.id.operation_bar) as BlockArticleOperationFragment
        fragmentComment = supportFragmentManager.findFragmentById(R.id.comment_fragment) as CommentListFragment
        fragmentShare = supportFragmentManager.findFragmentById(R.id.share_bar_box) as BlockShareFragment

        backTV = findViewById(R.id.zanmsg_article_back)
        titleTV = findViewById(R.id.zanmsg_article_title)
        headAvatarIV = findViewById(R.id.zanmsg_article_user_avatar)
        nameTV = findViewById(R.id.zanmsg_article_name)
        isFollowTV = findViewById(R.id.zanmsg_article_user_is_follow)
        timeTV = findViewById(R.id.zanmsg_article_time)
        contentRV = findViewById(R.id.zanmsg_article_content)
        btnIV = findViewById(R.id.zanmsg_article_btn)

        bottomShareFL = findViewById(R.id.zanmsg_article_bottom_share)
        bottomCommentFL = findViewById(R.id.zanmsg_article_bottom_comment)
        bottomLikeFL = findViewById(R.id.zanmsg_article_bottom_like)

        pagerSRL = findViewById(R.id.zanmsg_article_pager)

        // Takes the list out of nested scrolling, so it does not scroll on its own inside its
        // scrolling parent.
        contentRV.isNestedScrollingEnabled = false
        // Starts empty; resolveZanmsg replaces the contents through setData after every fetch.
        val data = ArrayList<Section>()
        articleAdapter = ArticleAdapter(data)
        contentRV.layoutManager = LinearLayoutManager(this)
        contentRV.adapter = articleAdapter
    }

    private fun setListeners() {
        backTV.setOnClickListener(BackClickListener(this))
        isFollowTV.setOnClickListener(FollowClickListener(this))
        btnIV.setOnClickListener(MoreClickListener(this))
        bottomCommentFL.setOnClickListener(CommentClickListener(this))
        pagerSRL.setOnRefreshListener(RefreshListener(this))
        pagerSRL.setOnLoadMoreListener(LoadMoreListener(this))
        articleAdapter.setOnItemClickListener(ArticleItemClickListener(this))
        bottomLikeFL.setOnClickListener(LikeClickListener(this))
        fragmentOperationBlock.callback = OperationCallback(this)
        bottomShareFL.setOnClickListener(ShareClickListener)
    }

    //点赞
    fun likeZanmsg() {
        // Expects the first child of bottomLikeFL to be an ImageTextView, and the cast throws
        // otherwise.
        val btn = bottomLikeFL.getChildAt(0) as ImageTextView
        btn.setTextColor(ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, null))
        btn.setIconStartRes(R.mipmap.ic_like_active)
        // The model and the button are updated before the request is sent. The failure callback
        // restores the color, icon, flag and count, and success only syncs the operation bar and
        // records "like".
        zanmsg!!.like = true
        zanmsg!!.likes = CountUtil.add(zanmsg!!.likes)
        ApiRequest.post(this, "/zanmsgs/" + id + "/like", emptyMap(), {
            fragmentOperationBlock.setLikes(zanmsg!!.likes, true)
            notifyChanged("like")
        }, {
            btn.setTextColor(ResourcesCompat.getColor(resources, R.color.colorFont80, null))
            btn.setIconStartRes(R.mipmap.ic_like)
            zanmsg!!.like = false
            zanmsg!!.likes = CountUtil.add(zanmsg!!.likes, -1L)
        })
    }

    fun unlikeZanmsg() {
        // Mirrors likeZanmsg: the button and model change first, and the failure callback puts
        // back the active icon, the flag and one like.
        zanmsg!!.like = false
        val btn = bottomLikeFL.getChildAt(0) as ImageTextView
        btn.setTextColor(ResourcesCompat.getColor(resources, R.color.colorFont80, null))
        btn.setIconStartRes(R.mipmap.ic_like)
        zanmsg!!.likes = CountUtil.add(zanmsg!!.likes, -1L)
        ApiRequest.delete(this, "/zanmsgs/" + id + "/like", {
            fragmentOperationBlock.setLikes(zanmsg!!.likes, false)
            notifyChanged("unlike")
        }, {
            btn.setTextColor(ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, null))
            btn.setIconStartRes(R.mipmap.ic_like_active)
            zanmsg!!.like = true
            zanmsg!!.likes = CountUtil.add(zanmsg!!.likes)
        })
    }

    //收藏文章
    fun collectZanmsg() {
        // Set before the request is sent; the failure callback restores it and shows the error.
        zanmsg!!.isCollected = true
        ApiRequest.post(this, "/zanmsgs/" + id + "/collection", emptyMap(), {
            DialogUtil.showToast(this, "收藏成功")
            notifyChanged("collect")
        }, {
            zanmsg!!.isCollected = false
            DialogUtil.errorMessage(this, it)
        })
    }

    fun deleteZanmsg() {
        // The loading dialog is dismissed on both outcomes. On success the "delete" result is
        // stored before finish, so the caller receives it.
        val dialog: Dialog = DialogUtil.loading(this, "正在删除")
        ApiRequest.delete(this, "/zanmsgs/" + id, {
            dialog.dismiss()
            notifyChanged("delete")
            finish()
        }, {
            dialog.dismiss()
            DialogUtil.errorMessage(this, it)
        })
    }

    fun uncollectZanmsg() {
        zanmsg!!.isCollected = false
        ApiRequest.delete(this, "/zanmsgs/" + id + "/collection", {
            DialogUtil.showToast(this, "取消收藏")
            notifyChanged("uncollect")
        }, {
            zanmsg!!.isCollected = true
            DialogUtil.errorMessage(this, it)
        })
    }

    fun followAuthor() {
        // The follow button can be tapped before the first fetch has filled zanmsg.
        if (zanmsg == null) {
            return
        }
        val userId = zanmsg!!.author.user_id
        // Unlike liking, the following flag changes only in the success callbacks, so a failed
        // request leaves the state untouched and just shows the error.
        if (zanmsg!!.author.following) {
            //取消关注
            ApiRequest.delete(this, "/user/following/" + userId, {
                DialogUtil.showToast(this, "取消关注")
                zanmsg!!.author.following = false
                resolveZanmsg(zanmsg!!)
                // This activity's own receiver also gets the broadcast and reapplies the same
                // value, which leaves the screen unchanged.
                sendAuthorBroadcast(userId, false)
            }, {
                DialogUtil.errorMessage(this, it)
            })
        } else {
            //关注
            ApiRequest.put(this, "/user/following/" + userId, null, {
                DialogUtil.showToast(this, "关注成功")
                zanmsg!!.author.following = true
                resolveZanmsg(zanmsg!!)
                sendAuthorBroadcast(userId, true)
            }, {
                DialogUtil.errorMessage(this, it)
            })
        }
    }

    private fun registerAuthorBroadcast() {
        authorInfoBC = AuthorInfoBroadCast()
        authorInfoBC.listener = { data ->
            val current = zanmsg
            if (current != null && data != null && current.author.user_id == data.getLong("id")) {
                current.author.following = data.getBoolean("isFollow")
                resolveZanmsg(current)
            }
        }
        registerReceiver(authorInfoBC, IntentFilter("author_info_updated"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate returns before registering when the id is missing.
        if (::authorInfoBC.isInitialized) {
            unregisterReceiver(authorInfoBC)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            993 -> {
                // A missing extra becomes an empty count.
                val count = data?.getStringExtra("count") ?: ""
                // Trace for 993: the result is set to "repost" with the count, and then
                // initZanmsg(true, true) runs. When that fetch succeeds, isLoaded is already true,
                // so notifyChanged("send") replaces the result and the caller receives "send" with
                // an empty count.
                notifyChanged("repost", count)
                initZanmsg(true, true)
            }
            994 -> {
                // Reloads only when the returned action is "delete"; any other action changes
                // nothing.
                if (data?.getStringExtra("action") == "delete") {
                    initZanmsg(true, true)
                }
            }
        }
    }

    private fun initZanmsg(isRefresh: Boolean = true, isSend: Boolean = false) {
        // Comments are reloaded on every call, independently of whether the article fetch
        // succeeds.
        fragmentComment.loadComments(id)
        ZanmsgRepository.fetch(this, id, isRefresh, {
            zanmsg = it
            resolveZanmsg(it)
            if (isLoaded && isSend) {
                notifyChanged("send")
            }
            isLoaded = true
        }, {
            // On error the refresh layout is re-enabled and both its refresh and load-more
            // indicators are stopped before the message is shown.
            pagerSRL.isEnabled = true
            pagerSRL.finishLoadMore()
            pagerSRL.finishRefresh()
            DialogUtil.errorMessage(this, it)
        })
    }

    private fun resolveZanmsg(zanmsg: Zanmsg) {
        nameTV.text = zanmsg.author.nickname
        timeTV.text = CountUtil.date(zanmsg.created_at)
        ImageLoader.load(this, headAvatarIV, zanmsg.author.avatar, -1)
        val commentsColor = SpannableString("评论 " + zanmsg.comments)
        val repostsColor = SpannableString("转发 " + zanmsg.reposts)
        commentsColor.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.colorFont28, null)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        repostsColor.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.colorFont28, null)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val btn = bottomLikeFL.getChildAt(0) as ImageTextView
        if (zanmsg.like) {
            btn.setTextColor(ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, null))
            btn.setIconStartRes(R.mipmap.ic_like_active)
        } else {
            btn.setTextColor(ResourcesCompat.getColor(resources, R.color.colorFont80, null))
            btn.setIconStartRes(R.mipmap.ic_like)
        }
        // The follow button is hidden on the user's own zanmsg. This check relies on currentUserId
        // having been set by the time the fetch returns.
        if (currentUserId != zanmsg.author.user_id) {
            isFollowTV.visibility = View.VISIBLE
            if (zanmsg.author.following) {
                isFollowTV.text = "已关注"
                isFollowTV.visibility = View.GONE
                isFollowTV.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGrayS))
            } else {
                isFollowTV.text = "关注"
                isFollowTV.visibility = View.VISIBLE
                isFollowTV.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimaryLight))
            }
        } else {
            isFollowTV.visibility = View.GONE
        }
        // The content text and images are turned into the section list that fills the
        // RecyclerView.
        val sections = SectionBuilder.build(zanmsg.content, zanmsg.images)
        articleAdapter.setData(sections)
        // Keeps the operation bar's like count and state in step with the model after every
        // render.
        fragmentOperationBlock.setLikes(this.zanmsg!!.likes, this.zanmsg!!.like)
    }

    private fun sendAuthorBroadcast(id: Long, isFollow: Boolean?) {
        val intent = Intent("author_info_updated")
        intent.putExtra("id", id)
        // The flag is added only when it is non-null; both callers in this activity pass a value.
        if (isFollow != null) {
            intent.putExtra("isFollow", isFollow)
        }
        sendBroadcast(intent)
    }

    /**
     * Each call replaces the previously set result, so only the last action stored before finish
     * reaches the caller. The count defaults to an empty string.
     */
    private fun notifyChanged(action: String, count: String = "") {
        val data = Intent()
        data.putExtra("id", id)
        data.putExtra("action", action)
        data.putExtra("count", count)
        setResult(Activity.RESULT_OK, data)
    }
}
