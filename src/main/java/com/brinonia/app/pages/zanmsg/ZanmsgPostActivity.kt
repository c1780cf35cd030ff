/*
 * Shows one post, identified by the "id" intent extra. It fetches the post through
 * ZanmsgRepository, renders the author, text, images and any reposted post or article, and loads
 * the post's comments into the embedded comment fragment. Follow, like, collect and delete each
 * send a REST call through ApiRequest to a path built from the post or author id, and separate
 * listener objects that receive this activity handle the outcome. Like and collect change the
 * local Zanmsg and the UI before the server answers. Child-screen results arrive through
 * onActivityResult, and changes are reported back to the caller with setResult.
 */
package com.brinonia.app.pages.zanmsg

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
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
import com.brinonia.app.components.LimitTextView
import com.brinonia.app.components.MyImageGridView
import com.brinonia.app.components.MyScrollView
import com.brinonia.app.fragments.BlockArticleOperationFragment
import com.brinonia.app.fragments.BlockShareFragment
import com.brinonia.app.fragments.CommentListFragment
import com.brinonia.app.models.Zanmsg
import com.brinonia.app.models.ZanmsgRepostSource
import com.fenmetro.hmage.grider.HmageGridView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import shared.base.core.data.AccountManager
import shared.base.core.data.ZanmsgRepository
import shared.base.core.utils.ApiRequest
import shared.base.core.utils.CountUtil
import shared.base.core.utils.DialogUtil
import shared.base.core.utils.ImageLoader

class ZanmsgPostActivity : BaseActivity() {
    internal lateinit var fragmentOperationBlock: BlockArticleOperationFragment
    internal lateinit var fragmentComment: CommentListFragment
    internal lateinit var fragmentShare: BlockShareFragment

    private lateinit var backTV: TextView
    private lateinit var headAvatarIV: ImageView
    private lateinit var titleTV: TextView
    internal lateinit var headIsFollowTV: TextView

    internal lateinit var authorIsFollowTV: TextView
    private lateinit var avatarIV: ImageView
    private lateinit var bodySV: MyScrollView
    private lateinit var nameTV: TextView
    private lateinit var timeTV: TextView
    private lateinit var btnIV: ImageView
    private lateinit var contentTV: TextView
    private lateinit var imgsIGV: HmageGridView


    private lateinit var rePost: ConstraintLayout
    private lateinit var rePostAvatar: ImageView
    private lateinit var rePostName: TextView
    private lateinit var rePostTime: TextView
    private lateinit var rePostContent: LimitTextView
    private lateinit var rePostImages: MyImageGridView

    private lateinit var reArticle: ConstraintLayout
    private lateinit var reArticleAvatar: ImageView
    private lateinit var reArticleName: TextView
    private lateinit var reArticleTime: TextView
    private lateinit var reArticleTitle: TextView
    private lateinit var reArticleContent: LimitTextView

    private lateinit var reArticleAuthorAvatar: ImageView
    private lateinit var reArticleAuthorName: TextView
    private lateinit var reArticleCover: ImageView

    private lateinit var bottomShareFL: FrameLayout
    private lateinit var bottomCommentFL: FrameLayout
    private lateinit var bottomLikeFL: FrameLayout

    internal lateinit var pagerSRL: SmartRefreshLayout

    /**
     * Post id read from the "id" extra. 0 means the extra was absent, and onCreate closes the
     * screen in that case.
     */
    internal var id = 0L
    /**
     * Stays null until a fetch succeeds. Collect, like, unlike and uncollect dereference it with
     * !!, so they must only run after it has been set.
     */
    internal var zanmsg: Zanmsg? = null
    internal var hasFetched = false
    /**
     * Compared with the author's user_id in resolveZanmsg to decide how the follow buttons show.
     * It stays 0 until something outside the shown methods assigns it.
     */
    internal var currentUserId = 0L
    /**
     * Remains null when onCreate exits early because the id is missing, which is why onDestroy
     * unregisters only when it is non-null.
     */
    private var authorInfoReceiver: AuthorInfoBroadCast?=null

    /**
     * 点击关注/取消关注
     */
    internal fun toggleFollow() {
        // Before a post has loaded there is no author to follow, so the call does nothing.
        if (zanmsg == null) return

        val toUserId = zanmsg!!.author.user_id

        // The current follow state picks the HTTP verb on the same "/user/following/{id}" path:
        // POST follows, DELETE unfollows. Both listener pairs receive this activity, and the
        // success listeners also get the target user id.
        if (!zanmsg!!.author.following) {
            // 关注
            ApiRequest.post(this,
                    "/user/following/$toUserId",
                    null,
                    FollowOkListener(this, toUserId),
                    FollowErrorListener(this))
        } else {
            // 取消关注
            ApiRequest.delete(this,
                    "/user/following/$toUserId",
                    UnfollowOkListener(this, toUserId),
                    UnfollowErrorListener(this))
        }
    }

    /**
     * Registers for the "author_info_updated" action with an AuthorInfoListener bound to this
     * activity. The matching unregisterReceiver call in onDestroy keeps the receiver from
     * outliving the activity.
     */
    private fun registerAuthorInfoReceiver(){
        authorInfoReceiver = AuthorInfoBroadCast()
        authorInfoReceiver?.setListener(AuthorInfoListener(this))
        registerReceiver(authorInfoReceiver, IntentFilter("author_info_updated"))
    }

    private fun bindViews() {
        // Fragments are looked up by container id, so the layout set in onCreate must already hold
        // them. Each cast throws if a different fragment type occupies that container.
        fragmentOperationBlock = supportFragmentManager.findFragmentById(
                R.id.operation_bar) as BlockArticleOperationFragment
        fragmentComment = supportFragmentManager.findFragmentById(
                R.id.comment_fragment) as CommentListFragment
        fragmentShare = supportFragmentManager.findFragmentById(
                R.id.share_bar_box
        ) as BlockShareFragment

        backTV = findViewById(R.id.zanmsg_post_back)
        headAvatarIV = findViewById(R.id.zanmsg_post_user_avatar)
        titleTV = findViewById(R.id.zanmsg_post_title)
        headIsFollowTV = findViewById(R.id.zanmsg_post_user_is_follow)
        authorIsFollowTV = findViewById(R.id.zanmsg_post_author_is_follow)
        avatarIV = findViewById(R.id.zanmsg_post_avatar)
        bodySV = findViewById(R.id.zanmsg_post_body)
        nameTV = findViewById(R.id.zanmsg_post_name)
        timeTV = findViewById(R.id.zanmsg_post_time)
        btnIV = findViewById(R.id.zanmsg_post_btn)
        contentTV = findViewById(R.id.zanmsg_post_content)
        imgsIGV = findViewById(R.id.zanmsg_post_imgs)

        // 转发动态相关
        rePost = findViewById(R.id.adapter_zanmsg_re_post)
        rePostAvatar = findViewById(R.id.adapter_zanmsg_re_post_avatar)
        rePostName = findViewById(R.id.adapter_zanmsg_re_post_name)
        rePostTime = findViewById(R.id.adapter_zanmsg_re_post_time)
        rePostContent = findViewById(R.id.adapter_zanmsg_re_post_content)
        rePostImages = findViewById(R.id.adapter_zanmsg_re_post_images)

        // 转发文章相关
        reArticle = findViewById(R.id.adapter_zanmsg_re_article)
        reArticleAvatar = findViewById(R.id.adapter_zanmsg_re_article_avatar)
        reArticleName = findViewById(R.id.adapter_zanmsg_re_article_name)
        reArticleTime = findViewById(R.id.adapter_zanmsg_re_article_time)
        reArticleTitle = findViewById(R.id.adapter_zanmsg_re_article_title)
        reArticleContent = findViewById(R.id.adapter_zanmsg_re_article_content)
        reArticleAuthorAvatar = findViewById(R.id.adapter_zanmsg_re_article_author_avatar)
        reArticleAuthorName = findViewById(R.id.adapter_zanmsg_re_article_author_name)
        reArticleCover = findViewById(R.id.adapter_zanmsg_re_article_cover)

        // 下方点赞，评论，分享模块
        bottomShareFL = findViewById(R.id.zanmsg_post_bottom_share)
        bottomCommentFL = findViewById(R.id.zanmsg_post_bottom_comment)
        bottomLikeFL = findViewById(R.id.zanmsg_post_bottom_like)
        pagerSRL = findViewById(R.id.zanmsg_post_pager)
    }

    /**
     * Attaches every interaction to a small listener class that holds this activity. It must run
     * after bindViews, because reading an uninitialized lateinit view field throws.
     */
    private fun setListeners() {
        backTV.setOnClickListener(BackClickListener(this))

        // 点击关注/取消关注
        headIsFollowTV.setOnClickListener(HeadFollowClickListener(this))
        authorIsFollowTV.setOnClickListener(AuthorFollowClickListener(this))
        bodySV.setOnScrollListener(BodyScrollListener(this))
        btnIV.setOnClickListener(BtnClickListener(this))

        bottomCommentFL.setOnClickListener(BottomCommentClickListener(this))
        // Both the refresh and the load-more listener are handed to the refresh layout through the
        // same call.
        pagerSRL.a(PagerRefreshListener(this))
        pagerSRL.a(PagerLoadMoreListener(this))

        bottomLikeFL.setOnClickListener(BottomLikeClickListener(this))
        fragmentOperationBlock.setCallback(OperationCallback(this))
        bottomShareFL.setOnClickListener(BottomShareClickListener(this))

        rePost.setOnClickListener(RePostClickListener(this))
        reArticle.setOnClickListener(ReArticleClickListener(this))
        avatarIV.setOnClickListener(AvatarClickListener(this))
        nameTV.setOnClickListener(NameClickListener(this))
    }

    /**
     * Sets the collected flag locally before the server answers. Calling this while zanmsg is
     * still null throws.
     */
    internal fun collectZanmsg() {
        zanmsg!!.collected = true
        ApiRequest.postWithParams(this,
                "/zanmsgs/$id/collection",
                mapOf(),
                CollectSuccessListener(this),
                CollectErrorListener(this))
    }

    /**
     * The loading dialog shown here is passed to both the success and the error listener.
     */
    internal fun deleteZanmsg() {
        val loadingDialog = DialogUtil.showLoadingDialog(this@ZanmsgPostActivity, "正在删除")

        ApiRequest.delete(this,
                "/zanmsgs/$id",
                DeleteSuccessListener(this, loadingDialog),
                DeleteErrorListener(this, loadingDialog))
    }

    /**
     * Optimistic like: the button switches to colorPrimaryDark with the active icon, the like flag
     * is set and the count is raised by one, and only then is the POST sent. The error listener
     * receives the same button instance.
     */
    internal fun likeZanmsg() {
        val btn = bottomLikeFL.getChildAt(0) as ImageTextView
        btn.setTextColor(ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, null))
        btn.setIconStartRes(R.mipmap.ic_like_active)

        zanmsg!!.like = true
        zanmsg!!.likes = CountUtil.addCount(zanmsg!!.likes, 1)

        ApiRequest.postWithParams(this,
                "/zanmsgs/$id/like",
                mapOf(),
                LikeSuccessListener(this),
                LikeErrorListener(this, btn))
    }

    /**
     * Mirror of likeZanmsg: it clears the flag, restores colorFont80 and the plain icon, and
     * lowers the count by one, all before the DELETE request is sent.
     */
    internal fun unlikeZanmsg() {
        zanmsg!!.like = false

        val btn = bottomLikeFL.getChildAt(0) as ImageTextView
        btn.setTextColor(ResourcesCompat.getColor(resources, R.color.colorFont80, null))
        btn.setIconStartRes(R.mipmap.ic_like)

        zanmsg!!.likes = CountUtil.addCount(zanmsg!!.likes, -1)

        ApiRequest.delete(this,
                "/zanmsgs/$id/like",
                UnlikeSuccessListener(this),
                UnlikeErrorListener(this, btn))
    }

    /**
     * Clears the collected flag locally before the DELETE request completes, just as collectZanmsg
     * sets it before its POST.
     */
    internal fun uncollectZanmsg() {
        zanmsg!!.collected = false
        ApiRequest.delete(this,
                "/zanmsgs/$id/collection",
                UncollectSuccessListener(this),
                UncollectErrorListener(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed child screens change nothing here.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // The returned "count" string, or "" if missing, is reported to this screen's caller
            // as a "repost" change. The post is then refetched with refresh and notifyAuthor both
            // true.
            993 -> {
                val count = data?.getStringExtra("count") ?: ""
                notifyChanged("repost", count)
                initZanmsg(true, true)
            }
            // Only a "delete" action refetches the post, but the comment list is reloaded in every
            // case with this request code.
            994 -> {
                val action = data?.getStringExtra("action")
                if (action == "delete") {
                    initZanmsg(true, true)
                }

                fragmentComment.refreshComments(true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zanmsg_post)

        // getLongExtra falls back to 0L when the extra is missing, so an id of 0 is treated as no
        // post.
        id = intent.getLongExtra("id", 0L)

        if (id == 0L) {
            DialogUtil.showToast(this, "该动态不存在")
            finish()
            return
        }

        // Views are bound before listeners are attached and before initZanmsg touches
        // fragmentComment. The receiver is registered only after the id check has passed.
        AccountManager.requireLogin(this, RequireLoginListener(this))
        bindViews()
        setListeners()
        initZanmsg(false)

        registerAuthorInfoReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skips unregistering when onCreate returned before registering, so no receiver is
        // released that was never registered.
        authorInfoReceiver?.let {
            unregisterReceiver(it)
        }
    }

    /**
     * Starts the comment load and the post fetch together. refresh goes straight to the
     * repository, and notifyAuthor travels with the success listener. onCreate passes
     * refresh=false, while the result handlers pass true for both.
     */
    private fun initZanmsg(refresh: Boolean, notifyAuthor: Boolean = false) {
        fragmentComment.loadComments(id)


        ZanmsgRepository.fetch(this,
                id,
                refresh,
                FetchSuccessListener(this, notifyAuthor),
                FetchErrorListener(this))
    }

    /**
     * Copies a fetched post into the views. Each optional block is explicitly shown or hidden, so
     * a refetch that turns, say, non-empty content into empty content hides the view again.
     */
    @SuppressLint("SetTextI18n")
    private fun resolveZanmsg(zanmsg: Zanmsg) {
        nameTV.text = zanmsg.author.nickname
        ImageLoader.load(applicationContext, avatarIV, zanmsg.author.avatar, -1)
        ImageLoader.load(this,headAvatarIV,zanmsg.author.avatar,-1)


        timeTV.text = CountUtil.formatTime(zanmsg.created_at)

        titleTV.text = zanmsg.author.nickname

        val commentStr = SpannableString("评论 ${zanmsg.comments}")
        val repostStr = SpannableString("转发 ${zanmsg.reposts}")
        // The span covers indexes 0 to 2, exactly the two-character label. With 12 comments, only
        // the label in "评论 12" gets colorFont28, and the number keeps the default color.
        commentStr.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.colorFont28, null)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        repostStr.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.colorFont28, null)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        // 内容
        if (zanmsg.content.isEmpty()) {
            // GONE, rather than INVISIBLE, keeps the empty content view from reserving any space.
            contentTV.visibility = View.GONE
        } else {
            contentTV.visibility = View.VISIBLE
            contentTV.text = zanmsg.content
        }

        // 点赞
        val bottomLike = bottomLikeFL.getChildAt(0) as ImageTextView

        // Uses the same colors and icons as likeZanmsg and unlikeZanmsg, so a freshly rendered
        // post matches the optimistic state those methods set.
        if (zanmsg.like) {
            bottomLike.setTextColor(ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, null))
            bottomLike.setIconStartRes(R.mipmap.ic_like_active)
        } else {
            bottomLike.setTextColor(ResourcesCompat.getColor(resources, R.color.colorFont80, null))
            bottomLike.setIconStartRes(R.mipmap.ic_like)
        }

        // 关注
        if (currentUserId != zanmsg.author.user_id) {
            // For another user's post, an existing follow hides both buttons. Without one, both
            // labels read "关注", but only the author-area button is made visible here and the
            // header button keeps its current visibility. On one's own post, only the header
            // button is hidden.
            if (zanmsg.author.following) {
                // 已关注
                headIsFollowTV.text = "已关注"
                authorIsFollowTV.text = "已关注"
                headIsFollowTV.visibility = View.GONE
                authorIsFollowTV.visibility = View.GONE
                headIsFollowTV.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGrayS))
            } else {
                // 未关注
                headIsFollowTV.text = "关注"
                authorIsFollowTV.text = "关注"
                authorIsFollowTV.visibility = View.VISIBLE
                headIsFollowTV.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryLight))
            }
        } else {
            headIsFollowTV.visibility = View.GONE
        }

        // 转发内容
        when (zanmsg.repost_overview?.source_type) {
            ZanmsgRepostSource.ZANMSG.type -> {
                rePost.visibility = View.VISIBLE
                reArticle.visibility = View.GONE

                rePostName.text = zanmsg.repost_overview!!.author.nickname
                ImageLoader.load(applicationContext, rePostAvatar, zanmsg.repost_overview!!.author.avatar, -1)

                // A null image_thumbs list counts as size 0 through ?:, so the grid appears only
                // for a non-null, non-empty list, and the !! below is then safe.
                if ((zanmsg.repost_overview!!.image_thumbs?.size ?: 0) > 0) {
                    rePostImages.visibility = View.VISIBLE
                    rePostImages.setItems(zanmsg.repost_overview!!.image_thumbs!!)
                    rePostImages.setOnImageClickListener(RePostImageClickListener(this, zanmsg))
                } else {
                    rePostImages.visibility = View.GONE
                }

                // 内容
                if (zanmsg.repost_overview!!.content.isEmpty()) {
                    rePostContent.visibility = View.GONE
                } else {
                    rePostContent.visibility = View.VISIBLE
                    // The overview's truncate flag decides whether the text is forced to end in an
                    // ellipsis.
                    rePostContent.isForceEllipsis = zanmsg.repost_overview!!.truncate

                    var content = zanmsg.repost_overview!!.content

                    // 去除正文里连续的3个或者3个以上的换行，只保留2个换行
                    val reg = Regex("[\\n]+[\\n]+[\\n]+")
                    // The pattern matches any run of three or more newlines. For example,
                    // "a\n\n\n\nb" becomes "a\n\nb", while "a\n\nb" stays unchanged.
                    content = content.replace(reg, "\n\n")

                    rePostContent.text = content
                }

                rePostTime.text = CountUtil.formatTime(zanmsg.repost_overview!!.created_at)

                // These click listeners are rebuilt on every render and capture the post passed to
                // this call.
                rePostAvatar.setOnClickListener(RePostAvatarClickListener(this, zanmsg))
                rePostName.setOnClickListener(RePostNameClickListener(this, zanmsg))
            }
            // For an article repost, name, content, time and avatar are set VISIBLE explicitly, so
            // earlier hidden state cannot carry over. The cover shows the first element of images
            // only when that list is non-empty.
            ZanmsgRepostSource.ARTICLE.type -> {
                rePost.visibility = View.GONE
                reArticle.visibility = View.VISIBLE

                reArticleName.visibility = View.VISIBLE
                reArticleContent.visibility = View.VISIBLE
                reArticleTime.visibility = View.VISIBLE
                reArticleAvatar.visibility = View.VISIBLE

                reArticleName.text = zanmsg.repost_overview!!.author.nickname

                // 封面图
                if ((zanmsg.repost_overview?.images?.size ?: 0) > 0) {
                    reArticleCover.visibility = View.VISIBLE
                    ImageLoader.load(applicationContext, reArticleCover, zanmsg.repost_overview!!.images!![0])
                } else {
                    reArticleCover.visibility = View.GONE
                }

                ImageLoader.load(applicationContext, reArticleAuthorAvatar, zanmsg.repost_overview!!.author.avatar, -1)
                ImageLoader.load(applicationContext, reArticleAvatar, zanmsg.repost_overview!!.author.avatar, -1)

                reArticleTitle.text = zanmsg.repost_overview!!.title

                reArticleContent.isForceEllipsis = false

                // A missing overview timestamp is formatted as 0L instead of throwing.
                reArticleTime.text = CountUtil.formatTime(zanmsg.repost_overview?.created_at ?: 0L)

                reArticleAuthorName.text = zanmsg.repost_overview!!.author.nickname

                reArticleAvatar.setOnClickListener(ArticleAvatarClickListener(this, zanmsg))
                reArticleName.setOnClickListener(ArticleNameClickListener(this, zanmsg))
            }
            ZanmsgRepostSource.ZANMSG.type -> {
                rePost.visibility = View.GONE
                reArticle.visibility = View.VISIBLE


                reArticleName.visibility=View.GONE
                reArticleContent.visibility=View.GONE
                reArticleTime.visibility = View.GONE
                reArticleAvatar.visibility = View.GONE

                if ((zanmsg.repost_overview?.images?.size ?: 0) > 0) {
                    reArticleCover.visibility = View.VISIBLE
                    ImageLoader.load(applicationContext, reArticleCover, zanmsg.repost_overview!!.images!![0])
                } else {
                    reArticleCover.visibility = View.GONE
                }
                ImageLoader.load(applicationContext, reArticleAuthorAvatar, zanmsg.repost_overview!!.author.avatar, -1)
                reArticleTitle.text = zanmsg.repost_overview!!.title
                reArticleAuthorName.text = zanmsg.repost_overview!!.author.nickname

                reArticleAvatar.setOnClickListener(ReArticleAvatarClickListener(this, zanmsg))
                reArticleName.setOnClickListener(ReArticleNameClickListener(this, zanmsg))
            }
            else -> {
                // Any other source type, or none at all, hides both the post and the article
                // repost blocks.
                rePost.visibility = View.GONE
                reArticle.visibility = View.GONE
            }
        }

        // 图片

        imgsIGV.setLimit(0f)

        // Same null-or-empty rule as the repost thumbnails: the grid shows only when the list has
        // at least one item.
        if ((zanmsg.images?.size ?: 0) > 0) {
            imgsIGV.visibility = View.VISIBLE
            imgsIGV.setItems(zanmsg.images!!)
            imgsIGV.setOnImageClickListener(ImgsClickListener(this, zanmsg))
        } else {
            imgsIGV.visibility = View.GONE
        }


        fragmentOperationBlock.setPraiseState(this.zanmsg!!.likes, this.zanmsg!!.like)
    }
    /**
     * 发送作者信息修改广播
     * @param isFollow 是否是设置关注
     */
    private fun sendAuthorBroadcast(id: Long, isFollow: Boolean?) {
        val intent = Intent("author_info_updated")
        intent.putExtra("id", id)
        if (isFollow != null) {
            intent.putExtra("isFollow", isFollow)
        }
        sendBroadcast(intent)
    }


    /**
     * Builds the result intent with the post id, the action name and a count, which defaults to an
     * empty string. setResult replaces any earlier result, so the caller sees only the latest one.
     * For example, a repost returning "5" yields action "repost" and count "5".
     */
    private fun notifyChanged(action: String, count: String = "") {
        val data = Intent()
        data.putExtra("id", id)
        data.putExtra("action", action)
        data.putExtra("count", count)
        setResult(Activity.RESULT_OK, data)
    }
}
