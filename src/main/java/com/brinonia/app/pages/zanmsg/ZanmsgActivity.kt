/*
 * Shows the detail page for one post: it loads the post named by the "id" extra through
 * ZanMsgRepository and binds the author, images, text, follow state and any reposted post or
 * article card. It also hosts the comment list, status space and bottom action fragments. Like,
 * collect, follow, delete and comment call the server through ApiClient, update the in-memory
 * zansOrigin on success, clear the repository's cached detail and rebind the bottom fragment. Each
 * outcome is reported to the caller through setActionResult, and a later call replaces an earlier
 * one. An app-bar offset listener fades in the compact header's follow controls and swaps the
 * header icons as the page collapses.
 */
package com.brinonia.app.pages.zanmsg

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.design.widget.AppBarLayout
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.adapter.ImagePagerAdapter
import com.brinonia.app.api.UserRepository
import com.brinonia.app.api.ZanMsgRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.broadcasts.AuthorInfoBroadCast
import com.brinonia.app.components.BottomMenu
import com.brinonia.app.components.CommentDialog
import com.brinonia.app.components.MyImageGridView
import com.brinonia.app.fragments.BlockBottomOperationFragment
import com.brinonia.app.fragments.BlockStatusSpaceFragment
import com.brinonia.app.fragments.CommentListFragment
import com.brinonia.app.models.ReportCreate
import com.brinonia.app.models.Repost
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.models.ZansOrigin
import com.brinonia.app.pages.author.AuthorActivity
import com.brinonia.app.pages.common.ReportActivity
import com.brinonia.app.pages.common.RepostActivity
import com.brinonia.app.pages.home.HomeBrowseDetailActivity
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.brinonia.app.util.ShareHelper
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class ZanmsgActivity : BaseAuthActivity()
{
    /**
     * Read from the intent. A value of 0 means no post was given, and onCreate finishes at once in
     * that case.
     */
    private var zanmsgId: Long = 0
    /**
     * Stays null until the first successful load. Every action either checks it first or
     * dereferences it with !!.
     */
    private var zansOrigin: ZansOrigin? = null
    /**
     * Shared guard for toggleLike and toggleCollect, so a like request in flight also blocks a
     * collect request, and the reverse.
     */
    private var requesting = false
    /**
     * Starts at 0 and is set by the fetchUserId callback. It is compared with the author's id to
     * hide follow controls and to choose between the delete and report menu items.
     */
    private var currentUserId: Long = 0

    private lateinit var fragmentOperation: BlockBottomOperationFragment
    private lateinit var fragmentStatusBar: BlockStatusSpaceFragment
    private lateinit var fragmentComment: CommentListFragment
    
    /**
     * Created in registerAuthorInfoReceiver. It stays null when onCreate returns early, and
     * onDestroy relies on that.
     */
    private var authorInfoReceiver: AuthorInfoBroadCast? = null

    /**
     * Header bar views: back and menu icons, plus the compact avatar and follow button that the
     * scroll listener shows once the page has collapsed.
     */
    private lateinit var headCV: ConstraintLayout
    private lateinit var backIV: ImageView
    private lateinit var headAvatarIV: ImageView
    private lateinit var headIsFollowTV: TextView
    private lateinit var headIsFollowV: View
    private lateinit var headIsFollowGP: Group
    private lateinit var menuIV: ImageView

    /**
     * Body views: post author and text, the image pager with its counter, the reposted-post card,
     * the reposted-article card and the comment header.
     */
    private lateinit var avatarIV: ImageView
    private lateinit var nameTV: TextView
    private lateinit var timeTV: TextView
    private lateinit var authorIsFollowTV: TextView
    private lateinit var imagesVP: ViewPager
    private lateinit var imagesCurrTV: TextView
    private lateinit var imagesGP: Group
    private lateinit var contentTV: TextView
    private lateinit var rePostGroup: Group
    private lateinit var rePostContent: TextView
    private lateinit var rePostImages: MyImageGridView
    private lateinit var rePostTip: TextView
    private lateinit var reArticleGroup: Group
    private lateinit var reArticleBg: View
    private lateinit var reArticleCover: ImageView
    private lateinit var reArticleTitle: TextView
    private lateinit var reArticleContent: TextView
    private lateinit var reArticleInfo: TextView
    private lateinit var commentLineV: View
    private lateinit var commentCouTV: TextView
    private lateinit var commentOrderTV: TextView

    private lateinit var pagerSRL: SmartRefreshLayout
    private lateinit var appbarAB: AppBarLayout
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // These flags are set before super.onCreate and setContentView, so the layout is drawn
        // under a translucent status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        setStatusFontDark()
    
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zanmsg)
        // A missing extra also reads as 0. The activity then finishes before any view or fragment
        // is bound.
        zanmsgId = intent.getLongExtra("id", 0)
        if (zanmsgId == 0L)
        {
            DialogUtils.showToast(this, "该动态不存在" )
            finish()
            return
        }
    
        // This is asynchronous. Until the callback runs, currentUserId stays 0.
        UserRepository.fetchUserId(this) {userId -> currentUserId = userId }
    
        // bindViews must run first, because setListeners and loadOrigin both use the lateinit
        // views and fragments it assigns.
        bindViews()
        setListeners()
        loadOrigin(false)
        registerAuthorInfoReceiver()
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // The receiver is null when onCreate returned early, so there is nothing to unregister in
        // that case.
        authorInfoReceiver?.let {
            unregisterReceiver(it)
        }
    }
    
    /**
     * Lets a caller clear the refresh layout's no-more-data state, so that pull-up loading can run
     * again.
     */
    fun resetNoMoreData()
    {
        pagerSRL.resetNoMoreData()
    }

    /**
     * When refresh is true the repository is forced to use the network. When setResult is true, a
     * "comment" result carrying the fresh comment count is also recorded; this is used after a
     * comment is posted or deleted.
     */
    private fun loadOrigin(refresh: Boolean, setResult: Boolean = false)
    {
        // The comment fragment is pointed at this post before the detail request goes out.
        fragmentComment.updateTarget(zanmsgId)
        ZanMsgRepository.loadDetail(
            context = this,
            id = zanmsgId,
            forceNetwork = refresh,
            onSuccess = { origin ->
                zansOrigin = origin
                if (origin == null)
                {
                    // A successful response with no post is treated as a post that no longer
                    // exists.
                    DialogUtils.showToast(this, "该动态不存在" )
                    finish()
                }
                else
                {
                    if (setResult) setActionResult("comment", origin.comments)
                    bindOrigin(origin)
                }
                pagerSRL.finishRefresh(true)
            },
            onError = { err ->
                if (err.second.isNotEmpty())
                {
                    // Error handling order: the server message is shown if there is one, otherwise
                    // handleErrorCode gets the code, and a generic toast with the code is shown
                    // only if it declines. The page finishes on every error, including one during
                    // pull-to-refresh.
                    DialogUtils.showToast(this, err.second)
                }
                else if (!DialogUtils.handleErrorCode(this, err.first))
                {
                    DialogUtils.showToast(this, "获取失败：${err.first}")
                }
                finish()
            }
        )
    }

    private fun bindOrigin(origin: ZansOrigin)
    {
        fragmentOperation.bindData(origin)
        nameTV.text = origin.author.nickname
        ImageUtils.loadImage(this, avatarIV, origin.author.avatar, -1)
        ImageUtils.loadImage(this, headAvatarIV, origin.author.avatar, -1)
        timeTV.text = CommonUtils.formatRelativeTime(origin.created_at)
        // 图片
        val size: Int = origin.images!!.size
        if (size > 0)
        {
            imagesGP.setVisibility(View.VISIBLE)
            // The pager shows the thumbnail-styled URLs. A tap opens the image browser at the same
            // position with the full-size URLs and small thumbnails built from the same images
            // list.
            val imageUrls: ArrayList<String> = ImageUtils.toStyledUrls(origin.images!!, "DT_GZ_thumb_size")
            val imagePagerAdapter = ImagePagerAdapter(imageUrls, origin.images!!)
            imagesVP.setAdapter(imagePagerAdapter)
            imagePagerAdapter.setOnItemClick { position ->
                val activity = this as FragmentActivity
                val manager: FragmentManager = activity.supportFragmentManager
                val activityImages: ArrayList<String> = ImageUtils.toStyledUrls(origin.images!!, "DT_full_size")
                DialogUtils.showImageBrowse(activity, manager, activityImages, position, ImageUtils.toStyledUrls(origin.images!!, "DTthumb_small_size"))
            }
    
            // The counter is based on image_thumbs, which is read as parallel to images. If the
            // first thumbnail URL contains ".gif" or ".GIF", the label reads GIF instead of "1/N".
            if ((origin.image_thumbs!![0]).contains(".gif") || origin.image_thumbs!![0].contains(".GIF"))
            {
                imagesCurrTV.text = "GIF"
            }
            else
            {
                imagesCurrTV.text = "${1}/${origin.image_thumbs!!.size}"
            }

            imagesVP.addOnPageChangeListener(object : ViewPager.OnPageChangeListener
            {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
                {
                }

                override fun onPageSelected(position: Int)
                {
                    // Example: selecting position 2 with 5 thumbnails gives "3/5". The label is
                    // replaced by GIF if that thumbnail is a gif, and the size check keeps the
                    // index in range.
                    imagesCurrTV.text = "${position + 1}/${origin.image_thumbs!!.size}"
                    if (origin.image_thumbs!!.size > position && (origin.image_thumbs!![position].contains(".gif") || origin.image_thumbs!![position].contains(".GIF")))
                    {
                        imagesCurrTV.text = "GIF"
                    }
                }

                override fun onPageScrollStateChanged(state: Int)
                {
                }
            })
        }
        else
        {
            imagesGP.setVisibility(View.GONE)
        }
        // 内容
        if (origin.content.isEmpty())
        {
            contentTV.setVisibility(View.GONE)
        }
        else
        {
            contentTV.setVisibility(View.VISIBLE)
            contentTV.text = origin.content
        }

        // On the user's own post every follow control is hidden. For other authors the controls
        // are styled from author.following.
        if (currentUserId != origin.author.user_id)
        {
            updateFollowState(origin.author.following)
        }
        else
        {
            headIsFollowTV.setVisibility(View.GONE)
            headIsFollowGP.visibility = View.GONE
            authorIsFollowTV.setVisibility(View.GONE)
        }
        // 评论数量
        commentCouTV.text = "评论(${origin.comments})"
        // 转发动态
        val repost = origin.repost_overview
        // A post with no repost has a null type, which matches neither branch, so both repost
        // cards keep their layout visibility.
        val type = repost?.source_type
        if (type == ZanmsgRepostSource.ZANMSG.type)
        {
            rePostGroup.setVisibility(View.VISIBLE)
            // A reposted post hides this post's image pager group, even when the post has images
            // of its own.
            imagesGP.setVisibility(View.GONE)
            rePostTip.text = "${origin.repost_overview!!.likes}赞·${origin.repost_overview!!.comments}评论·${origin.repost_overview!!.reposts}转发"
            val repostContent = origin.repost_overview?.content ?: ""
            if (repostContent.isEmpty())
            {
                rePostContent.setVisibility(View.GONE)
            }
            else
            {
                rePostContent.setVisibility(View.VISIBLE)
                // The "..." suffix is written back into the model's content, not only into the
                // view.
                origin.repost_overview!!.content = if (origin.repost_overview!!.truncate) origin.repost_overview!!.content + "..." else origin.repost_overview!!.content
                // Runs of three or more newlines collapse to one: "a\n\n\nb" becomes "a\nb", while
                // "a\n\nb" is left as it is.
                rePostContent.text = origin.repost_overview!!.content!!.replace((Regex("[\\n]+[\\n]+[\\n]+")), "\n")
            }
            if ((origin.repost_overview!!.image_thumbs?.size ?: 0) > 0)
            {
                rePostImages.setVisibility(View.VISIBLE)
                rePostImages.setItems(origin.repost_overview!!.image_thumbs!!)
            }
            else
            {
                rePostImages.setVisibility(View.GONE)
            }

            // A constraint Group does not take clicks itself, so each view it references gets the
            // listener.
            val ids = rePostGroup.referencedIds
            for (i in ids.indices)
            {
                val rId = ids[i]
                findViewById<View>(rId).setOnClickListener {
                    openRepostSource()
                }
            }
            rePostImages.setOnImageClickListener { index ->
                val activity = this as FragmentActivity
                val manager: FragmentManager = activity.supportFragmentManager
                // The browser uses the repost's own images and image_thumbs lists, falling back to
                // empty lists when they are absent.
                val activityImages: ArrayList<String> = origin.repost_overview?.images ?: ArrayList()
                val imageThumbs: ArrayList<String> = origin.repost_overview?.image_thumbs ?: ArrayList()
                DialogUtils.showImageBrowse(activity, manager, activityImages, index, imageThumbs)
            }
        }
        else if (type == ZanmsgRepostSource.ARTICLE.type)
        {
            reArticleGroup.setVisibility(View.VISIBLE)
            reArticleTitle.text = repost?.title
            // Article content drops every newline: "a\n\nb" becomes "ab".
            reArticleContent.text = repost?.content?.replace(Regex("[\\n]+"),"")
            reArticleInfo.text = "${repost?.author?.nickname}·${repost?.likes}赞"
            // The article card pushes the comment divider down by 20dp.
            val setCommentCOU = commentLineV.layoutParams as ConstraintLayout.LayoutParams
            setCommentCOU.topMargin = CommonUtils.dipToPixels(this, 20.0f)
            val ids = reArticleGroup.referencedIds
            for (i in ids.indices)
            {
                val rId = ids[i]
                findViewById<View>(rId).setOnClickListener {
                    openRepostSource()
                }
            }
            // With a cover, the title is chained to the cover's end, the card gets 18dp side
            // margins and the title an 8dp start margin. Without one, the title starts at the
            // parent, with 3dp card margins and a 24dp title margin.
            if ((repost?.image_thumbs?.size ?: 0) > 0)
            {
                reArticleCover.setVisibility(View.VISIBLE)
                if (origin.repost_overview != null)
                {
                    // The visibility test uses image_thumbs, but the cover is loaded from the
                    // first styled URL of images.
                    ImageUtils.loadImage(this, reArticleCover, ImageUtils.toStyledUrls(origin.repost_overview!!.images!!, "DT_transfer_size")[0], 5)
                }
                val layoutStartEnd = reArticleTitle.layoutParams as ConstraintLayout.LayoutParams
                layoutStartEnd.startToEnd = R.id.zanmsg_re_article_cover
                layoutStartEnd.startToStart = ConstraintLayout.LayoutParams.UNSET
                val updateMargin = reArticleBg.layoutParams as ConstraintLayout.LayoutParams
                updateMargin.marginStart = CommonUtils.dipToPixels(this, 18.0f)
                updateMargin.marginEnd = CommonUtils.dipToPixels(this, 18.0f)

                val rightMarginUpdate = reArticleTitle.layoutParams as ConstraintLayout.LayoutParams
                rightMarginUpdate.marginStart = CommonUtils.dipToPixels(this, 8.0f)
            }
            else
            {
                reArticleCover.setVisibility(View.GONE)
                val layoutStartEnd = reArticleTitle.layoutParams as ConstraintLayout.LayoutParams
                layoutStartEnd.startToEnd = ConstraintLayout.LayoutParams.UNSET
                layoutStartEnd.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                val updateMargin = reArticleBg.layoutParams as ConstraintLayout.LayoutParams
                updateMargin.marginStart = CommonUtils.dipToPixels(this, 3.0f)
                updateMargin.marginEnd = CommonUtils.dipToPixels(this, 3.0f)

                val rightMarginUpdate = reArticleTitle.layoutParams as ConstraintLayout.LayoutParams
                rightMarginUpdate.marginStart = CommonUtils.dipToPixels(this, 24.0f)
            }
        }
        // Runs after zansOrigin has been set, so its image check sees the newly loaded post.
        updateImageLayout()
    }

    private fun setListeners()
    {
        backIV.setOnClickListener { finish() }

        // Every view in the header follow group toggles the follow state when tapped.
        val ids = headIsFollowGP.referencedIds
        for (i in ids.indices)
        {
            val rId = ids[i]
            findViewById<View>(rId).setOnClickListener {
                toggleFollow()
            }
        }

        menuIV.setOnClickListener {
            if (zansOrigin != null)
            {
                // Menu indices 0 to 4 are handled below as repost and four share targets, so the
                // shared menu items are expected to fill those positions.
                var selections = CommonUtils.getShareMenuItems()

                // 收藏
                val collectText = if (zansOrigin!!.collected) "已收藏" else "收藏"
                val collectIcon = if (zansOrigin!!.collected) R.mipmap.mine_menu_unscg else R.mipmap.mine_menu_scg
                // The numbers 5 to 8 given to the selections added here are the values the when
                // below branches on.
                val collectMenu = BottomMenu.Selection(5, collectText, "operating", collectIcon)
                selections = selections.plus(collectMenu)

                if (zansOrigin!!.author.user_id == currentUserId)
                {
                    selections = selections.plus(BottomMenu.Selection(6, "删除", "operating", R.mipmap.img_shanchu))
                }
                else 
                {
                    selections = selections.plus(BottomMenu.Selection(7, "举报", "operating", R.mipmap.img_report))
                }

                // The Elvis operator binds tighter than !=. When the author id is null,
                // currentUserId is compared with itself and the follow item is left out.
                if (currentUserId != zansOrigin?.author?.user_id ?: currentUserId)
                {
                    val fowText = if (zansOrigin?.author?.following == false) "关注" else "取关"
                    val fowIcon = if (zansOrigin?.author?.following == false) R.mipmap.img_follow else R.mipmap.img_qxgz
                    val fowMenu = BottomMenu.Selection(8, fowText, "operating", fowIcon)
                    selections = selections.plus(fowMenu)
                }
                BottomMenu.show(supportFragmentManager, selections) { index ->
                    when (index)
                    {
                        0 -> repost()
                        1 -> ShareHelper.showComingSoon(this, "weibo" )
                        2 -> ShareHelper.showComingSoon(this, "wechat" )
                        3 -> ShareHelper.showComingSoon(this, "moments" )
                        4 -> ShareHelper.showComingSoon(this, "qq" )
                        5 -> toggleCollect()
                        6 -> DialogUtils.showAlertDialog(this, "确定要删除吗", null, "确定", "取消") { isOk: Boolean? ->
                            if (isOk ?: false) {
                                deleteZanmsg()
                            }
                        }
                        7 -> {
                            val intent = Intent(this, ReportActivity::class.java)
                            // The report payload is, in order: post id, source type, two false
                            // flags, an empty string, the text, the first image URL or "", the
                            // image count, author avatar, creation time and nickname.
                            intent.putExtra("payload", ReportCreate(
                                zanmsgId,
                                ZanmsgRepostSource.ZANMSG.type,
                                false,
                                false,
                                "",
                                zansOrigin!!.content,
                                zansOrigin!!.images.firstOrNull() ?: "",
                                zansOrigin!!.images.size,
                                zansOrigin!!.author.avatar,
                                zansOrigin!!.created_at,
                                zansOrigin!!.author.nickname
                            ))
                            startActivity(intent)
                        }
                        8 -> toggleFollow()
                    }
                }
            }
        }

        appbarAB.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener
        {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int)
            {
                // AppBarLayout gives offset 0 when expanded and -totalScrollRange when collapsed.
                // With a range of 600, offset 0 gives -5.0, offset -550 gives 0.5 and offset -600
                // gives 1.0. The rate therefore climbs to 1 over the last 100px, and values above
                // 1 are capped.
                val alphaSetRate: Double = (100 - verticalOffset - appBarLayout.totalScrollRange) * 1.0 / 100f
                var sampleRate: Double = alphaSetRate
                if (sampleRate > 1) sampleRate = 1.0

                // The body follow button is only managed for authors who are not followed and are
                // not the current user. It hides once the page has scrolled more than 100px.
                if (zansOrigin != null && !zansOrigin!!.author.following && (zansOrigin?.author?.user_id ?: -1L) != currentUserId)
                {
                    if (verticalOffset < -100)
                    {
                        authorIsFollowTV.setVisibility(View.GONE)
                    }
                    else
                    {
                        authorIsFollowTV.setVisibility(View.VISIBLE)
                    }
                }
                // For other users' posts, the header follow group appears after 100px of scroll
                // and its views fade in using sampleRate.
                if (zansOrigin?.author?.user_id ?: -1L != currentUserId)
                {
                    if (verticalOffset < -100)
                    {
                        headIsFollowGP.visibility = View.VISIBLE
                    }
                    else
                    {
                        headIsFollowGP.visibility = View.GONE
                    }
                    val ids = headIsFollowGP.referencedIds

                    for (i in ids.indices)
                    {
                        val rId = ids[i]
                        val rView = findViewById<View>(rId)
                        rView.alpha = sampleRate.toFloat()
                    }
                }

                // With a 600px range, the rate passes -0.5 only once the offset goes below -450,
                // so the "_sq" icons and the B0 status color apply within the last 150px.
                if (sampleRate > -0.5)
                {
                    headCV.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.color_all_font_white_leave))
                    fragmentStatusBar.setSpaceStyle(R.color.color_B0111111)
                    backIV.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.img_return_sq))
                    menuIV.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.img_menu_sq))
                }
                else
                {
                    headCV.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.color_all_font_white_leave))
                    fragmentStatusBar.setSpaceStyle(R.color.color_50111111)
                    // Outside that zone, the plain icons are restored only for posts with images.
                    // updateImageLayout sets the same icons.
                    if ((zansOrigin?.images?.size ?: 0) > 0)
                    {
                        backIV.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.img_return))
                        menuIV.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.img_menu))
                    }
                }
            }
        })


        fragmentOperation.setCommentInputListener {
            // Empty input is ignored. The last argument is a key built from this post's id.
            CommentDialog.showReposts(supportFragmentManager,
                zansOrigin?.author?.nickname ?: "",
                { content: String, isChecked: Boolean ->
                    if (content.isNotEmpty())
                    {
                        val progress = DialogUtils.showLoadingDialog(this, "正在评论")
                        CommentDialog.sendComment(this, zanmsgId, content, isChecked, ZanmsgRepostSource.ZANMSG.type,
                        {
                            progress.dismiss()
                            DialogUtils.showToast(this, "评论已发表")
                            fragmentComment.loadComments(true)
                            // Posting a comment reloads the post from the network, so the count
                            // updates and a "comment" result is recorded.
                            loadOrigin(true, true)
                        },
                        { err: Pair<Int?, String> ->
                            progress.dismiss()
                            if (err.second.isNotEmpty())
                            {
                                DialogUtils.showToast(this, err.second)
                            }
                            else if (!DialogUtils.handleErrorCode(this, err.first))
                            {
                                DialogUtils.showToast(this, "评论失败：${err.first}")
                            }
                        })
                    }
                }, false, "zanmsg_$zanmsgId")
        }

        // Tapping the comment button collapses the app bar.
        fragmentOperation.setCommentListener{ appbarAB.setExpanded(false) }
        fragmentOperation.setRepostListener{ repost() }
        fragmentOperation.setLikeListener { toggleLike() }

        pagerSRL.setOnRefreshListener {
            loadOrigin(true)
            pagerSRL.resetNoMoreData()
        }

        // Each pull-up requests another page and then installs the callback. A reply with a next
        // page only ends the loading state, while the last page marks the layout as having no more
        // data.
        pagerSRL.setOnLoadMoreListener {
            fragmentComment.loadComments(true, true)
            fragmentComment.setOnLoadCallback { isHasNextPage ->
                if (isHasNextPage)
                {
                    pagerSRL.finishLoadMore()
                }
                else
                {
                    pagerSRL.finishLoadMoreWithNoMoreData()
                }
            }
        }

        // Both the avatar and the nickname open the author page, and both need the detail to be
        // loaded.
        avatarIV.setOnClickListener {
            val intent = Intent(this, AuthorActivity::class.java)
            intent.putExtra("userId", zansOrigin!!.author.user_id)
            startActivity(intent)
        }

        nameTV.setOnClickListener {
            val intent = Intent(this, AuthorActivity::class.java)
            intent.putExtra("userId", zansOrigin!!.author.user_id)
            startActivity(intent)
        }

        authorIsFollowTV.setOnClickListener { toggleFollow() }

        commentOrderTV.setOnClickListener { view ->
            val viewPosition = IntArray(2)
            // The sort menu anchor is the view's right edge in window coordinates. Its height is
            // added to y when the status bar is taller than 80 or the SDK is 22 or lower.
            view.getLocationInWindow(viewPosition)
            viewPosition[0] = viewPosition[0] + view.width
            viewPosition[1] = viewPosition[1] + if (CommonUtils.getStatusBarHeight(this).toInt() > 80 || Build.VERSION.SDK_INT <= 22) view.height else 0
            // The label reads "最新" only when the chosen sort equals latestSort; any other choice
            // shows "最热".
            fragmentComment.showSortMenu(viewPosition) { showComputeSort ->
                if (showComputeSort == fragmentComment.latestSort)
                {
                    commentOrderTV.text = "最新"
                }
                else
                {
                    commentOrderTV.text = "最热"
                }
            }
        }
    }

    private fun bindViews()
    {
        // The fragments are declared in activity_zanmsg, so they can be found straight after
        // setContentView.
        fragmentComment = supportFragmentManager.findFragmentById(R.id.zanmsg_page_comment) as CommentListFragment
        fragmentStatusBar = supportFragmentManager.findFragmentById(R.id.statusSpaceFragment) as BlockStatusSpaceFragment
        fragmentOperation = supportFragmentManager.findFragmentById(R.id.bottom_fragment) as BlockBottomOperationFragment

        headCV = findViewById<ConstraintLayout>(R.id.zanmsg_head_box)
        backIV = findViewById<ImageView>(R.id.zanmsg_head_back)
        headAvatarIV = findViewById<ImageView>(R.id.zanmsg_head_avatar)
        headIsFollowTV = findViewById<TextView>(R.id.zanmsg_head_is_follow)
        headIsFollowV = findViewById<View>(R.id.zanmsg_head_is_follow_bg)
        headIsFollowGP = findViewById<Group>(R.id.zanmsg_head_is_follow_group)
        menuIV = findViewById<ImageView>(R.id.zanmsg_head_menu)
        avatarIV = findViewById<ImageView>(R.id.zanmsg_avatar)
        nameTV = findViewById<TextView>(R.id.zanmsg_nickname)
        timeTV = findViewById<TextView>(R.id.zanmsg_time)
        authorIsFollowTV = findViewById<TextView>(R.id.zanmsg_is_follow)
        imagesVP = findViewById<ViewPager>(R.id.zanmsg_img_preview)
        imagesCurrTV = findViewById<TextView>(R.id.zanmsg_img_current)
        imagesGP = findViewById<Group>(R.id.zanmsg_img_group)
        contentTV = findViewById<TextView>(R.id.zanmsg_content)
        rePostGroup = findViewById<Group>(R.id.zanmsg_re_post_group)
        rePostContent = findViewById<TextView>(R.id.zanmsg_re_post_content)
        rePostImages = findViewById<MyImageGridView>(R.id.zanmsg_re_post_images)
        rePostTip = findViewById<TextView>(R.id.zanmsg_re_post_status_tip)
        reArticleGroup = findViewById<Group>(R.id.zanmsg_re_article_group)
        reArticleBg = findViewById<View>(R.id.zanmsg_re_article_bg)
        reArticleCover = findViewById<ImageView>(R.id.zanmsg_re_article_cover)
        reArticleTitle = findViewById<TextView>(R.id.zanmsg_re_article_title)
        reArticleContent = findViewById<TextView>(R.id.zanmsg_re_article_content)
        reArticleInfo = findViewById<TextView>(R.id.zanmsg_re_article_info)
        commentLineV = findViewById<View>(R.id.zanmsg_comment_line)
        commentCouTV = findViewById<TextView>(R.id.zanmsg_comment_count)
        commentOrderTV = findViewById<TextView>(R.id.zanmsg_comment_order)
        pagerSRL = findViewById<SmartRefreshLayout>(R.id.zanmsg_pager)
        appbarAB = findViewById<AppBarLayout>(R.id.zanmsg_app_bar)
        toolbar = findViewById<Toolbar>(R.id.toolbar)
    }

    private fun toggleCollect()
    {
        // Does nothing without loaded data or while a like or collect request is pending.
        if (zansOrigin == null || requesting)
        {
            return
        }
        requesting = true

        if (zansOrigin!!.collected)
        {
            // On success the flag flips, the count drops by 1 through addNumericOffset, the cache
            // entry is cleared and "uncollect" is recorded. The failure branches only restore the
            // flag's prior value and rebind, because the flag changes only on success.
            ApiClient.deleteJson(this, "/zanmsgs/$zanmsgId/collection", ok = {
                zansOrigin!!.collected = !zansOrigin!!.collected
                zansOrigin!!.collects = CommonUtils.addNumericOffset(zansOrigin!!.collects, -1L)
                requesting = false
                ZanMsgRepository.clearDetailCache(this, zanmsgId)
                fragmentOperation.bindData(zansOrigin)
                setActionResult("uncollect", zansOrigin!!.collects)
            }, no = {
                zansOrigin!!.collected = true
                requesting = false
                fragmentOperation.bindData(zansOrigin)
            })
        }
        else
        {
            ApiClient.putJson(this, "/zanmsgs/$zanmsgId/collection", mapOf<String, Map<String, Any>>(), ok = {
                zansOrigin!!.collected = !zansOrigin!!.collected
                zansOrigin!!.collects = CommonUtils.addNumericOffset(zansOrigin!!.collects, 1L)
                requesting = false
                ZanMsgRepository.clearDetailCache(this, zanmsgId)
                setActionResult("collect", zansOrigin!!.collects)
                fragmentOperation.bindData(zansOrigin)
            }, no = {
                zansOrigin!!.collected = false
                requesting = false
                fragmentOperation.bindData(zansOrigin)
            })
        }
    }

    private fun deleteZanmsg()
    {
        // On success the page records a "delete" result, clears the cached detail and finishes. On
        // failure it stays open and only shows an error.
        val progress = DialogUtils.showLoadingDialog(this, "正在删除" )
        ApiClient.deleteJson(this, "/zanmsgs/$zanmsgId", ok = {
            progress.dismiss()
            setActionResult("delete")
            ZanMsgRepository.clearDetailCache(this, zanmsgId)
            DialogUtils.showToast(this, "已删除")
            finish()
        }, no = { err ->
            progress.dismiss()
            if (err.second.isNotEmpty())
            {
                DialogUtils.showToast(this, err.second)
            }
            else if(!DialogUtils.handleErrorCode(this, err.first))
            {
                DialogUtils.showToast(this, "删除失败：${err.first}")
            }
        })
    }

    private fun openRepostSource()
    {
        // id 为 0 时不跳转
        if (zansOrigin?.repost_overview?.id == 0L) return
        val intent: Intent
        // A missing repost overview yields a null type, so no page opens. A reposted post opens
        // another ZanmsgActivity and an article opens HomeBrowseDetailActivity, both with the
        // repost's id.
        val type: Int? = zansOrigin?.repost_overview?.source_type
        if (type != null && type == ZanmsgRepostSource.ZANMSG.type)
        {
            intent = Intent(this, ZanmsgActivity::class.java)
            intent.putExtra("id", zansOrigin?.repost_overview?.id)
            startActivity(intent)
        }
        else if (type != null && type == ZanmsgRepostSource.ARTICLE.type)
        {
            intent = Intent(this, HomeBrowseDetailActivity::class.java)
            intent.putExtra("id", zansOrigin?.repost_overview?.id)
            startActivity(intent)
        }
    }

    private fun toggleLike()
    {
        if (zansOrigin == null || requesting)
        {
            return
        }
        requesting = true

        // Follows the same pattern as toggleCollect: it is guarded by requesting, the count
        // changes by ±1 only on success, and "like" or "unlike" is recorded with the new count.
        if (zansOrigin!!.like)
        {
            ApiClient.deleteJson(this, "/zanmsgs/$zanmsgId/like", ok = {
                zansOrigin!!.likes = CommonUtils.addNumericOffset(zansOrigin!!.likes, -1L)
                zansOrigin!!.like = !zansOrigin!!.like
                requesting = false
                setActionResult("unlike", zansOrigin!!.likes)
                ZanMsgRepository.clearDetailCache(this, zanmsgId)
                fragmentOperation.bindData(zansOrigin)
            }, no = {
                zansOrigin!!.like = true
                fragmentOperation.bindData(zansOrigin)
                requesting = false
            })
        }
        else
        {
            ApiClient.putJson(this, "/zanmsgs/$zanmsgId/like", emptyMap<String, Map<String, Any>>(), ok = {
                zansOrigin!!.likes = CommonUtils.addNumericOffset(zansOrigin!!.likes, 1L)
                zansOrigin!!.like = !zansOrigin!!.like
                requesting = false
                setActionResult("like", zansOrigin!!.likes)
                ZanMsgRepository.clearDetailCache(this, zanmsgId)
                fragmentOperation.bindData(zansOrigin)
            }, no = {
                zansOrigin!!.like = false
                requesting = false
                fragmentOperation.bindData(zansOrigin)
            })
        }
    }

    private fun repost()
    {
        val intent = Intent(this, RepostActivity::class.java)
        // Without loaded data, RepostActivity starts with no payload.
        if (zansOrigin != null)
        {
            intent.putExtra("payload", Repost(
                ZanmsgRepostSource.ZANMSG.type,
                zansOrigin!!.id,
                zansOrigin!!.author,
                "",
                zansOrigin!!.content,
                zansOrigin!!.truncate,
                zansOrigin!!.images,
                zansOrigin!!.image_thumbs,
                zansOrigin!!.created_at,
                zansOrigin!!.reposts
            ))
        }
        // Request code 993 is handled in onActivityResult.
        startActivityForResult(intent, 993)
    }

    private fun updateImageLayout()
    {
        // Posts without images hide the toolbar and push the refresh layout below the header.
        // Example: a 72px status bar plus 44dp at a density of 3 (132px) gives a 204px top margin.
        val hasImage = (zansOrigin?.images?.size ?: 0) > 0
        if (hasImage)
        {
            backIV.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.img_return))
            menuIV.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.img_menu))
        }
        else
        {
            val updateMergeH = pagerSRL.layoutParams as ConstraintLayout.LayoutParams
            updateMergeH.topMargin = (CommonUtils.getStatusBarHeight(this) + CommonUtils.dipToPixels(this, 44.0f).toDouble()).toInt()
            toolbar.visibility = View.GONE
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    )
    {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return
        when(requestCode)
        {
            // A finished repost passes the returned "count" on as a "repost" result and forces a
            // reload of the post.
            993 -> {
                val countAction = data?.getStringExtra("count") ?: ""
                setActionResult("repost", countAction)
                loadOrigin(true)
            }
            // For request 994, a returned "delete" action reloads the post and records a comment
            // result. The comment list reloads either way.
            994 -> {
                val action = data?.getStringExtra("action")
                if (action == "delete")
                {
                    loadOrigin(true, true)
                }
                fragmentComment.loadComments(true)
            }

        }
    }

    private fun registerAuthorInfoReceiver()
    {
        authorInfoReceiver = AuthorInfoBroadCast()
        // Broadcasts for other users are ignored. When no post is loaded, the author id is null
        // and never equals the extra, so the listener returns before the !! below.
        authorInfoReceiver?.setListener { context, actionIntent ->
            if (actionIntent?.getLongExtra("id", 0L) != zansOrigin?.author?.user_id) return@setListener
            zansOrigin!!.author.following = (actionIntent?.getBooleanExtra("isFollow", false) ?: false)
            updateFollowState(actionIntent?.getBooleanExtra("isFollow", false) ?: false)
        }

        // Listens for "author_info_updated", which includes the broadcasts this activity sends
        // from sendFollowBroadcast.
        registerReceiver(authorInfoReceiver, IntentFilter("author_info_updated"))
    }

    private fun toggleFollow()
    {
        if (zansOrigin == null) return
        val userId = zansOrigin!!.author.user_id
        // There is no requesting guard here. On success the model flag is set, the user cache is
        // cleared and a broadcast goes out. This activity's own receiver picks that broadcast up
        // and restyles the follow buttons, so no view changes directly here.
        if (zansOrigin!!.author.following == false)
        {
            ApiClient.postJson(this, "/user/following/$userId", null, ok = {
                zansOrigin!!.author.following = true
                sendFollowBroadcast(userId, true)
                UserRepository.clearUserCache(this, userId)
            }, no = { error: Pair<Int?, String> ->
                DialogUtils.showToast(this, error.second)
            })
        }
        else
        {
            // A failed unfollow shows a toast only if handleErrorCode declines the code, while a
            // failed follow always shows the server message.
            ApiClient.deleteJson(this, "/user/following/$userId", {
                zansOrigin!!.author.following = false
                sendFollowBroadcast(userId, false)
                UserRepository.clearUserCache(this, userId)
            }, { err ->
                if (!DialogUtils.handleErrorCode(this, err.first))
                {
                    DialogUtils.showToast(this, err.second)
                }
            })
        }
    }

    private fun updateFollowState(isFollow: Boolean)
    {
        // Only texts, colors and the body button change here. The header group's visibility is
        // left to the scroll listener.
        if (isFollow)
        {
            headIsFollowTV.text = "已关注"
            authorIsFollowTV.visibility = View.GONE
            headIsFollowV.background = ContextCompat.getDrawable(this, R.drawable.shape_cos_radius_5_white)
            headIsFollowTV.setTextColor(ContextCompat.getColor(this, R.color.color_all_font_gray))
        }
        else
        {
            headIsFollowTV.text = "+ 关注"
            authorIsFollowTV.text = "+ 关注"
            authorIsFollowTV.visibility = View.VISIBLE
            headIsFollowV.background = ContextCompat.getDrawable(this, R.drawable.shape_cos_radius_5_green)
            headIsFollowTV.setTextColor(ContextCompat.getColor(this, R.color.color_all_font_white))
        }
    }

    private fun sendFollowBroadcast(authorUserId: Long, isFollow: Boolean?)
    {
        val actionIntent = Intent("author_info_updated")
        actionIntent.putExtra("id", authorUserId)
        // A null isFollow leaves the extra out, and the receiver then reads false.
        isFollow?.let { actionIntent.putExtra("isFollow", it) }
        sendBroadcast(actionIntent)
    }

    /**
     * Each call replaces the activity's pending result, so the last action before finishing is the
     * one the caller sees. For example, like followed by unlike returns "unlike" with the final
     * count.
     */
    private fun setActionResult(action: String, countAction: String = "")
    {
        val intent = Intent()
        intent.putExtra("id", zanmsgId)
        intent.putExtra("action", action)
        intent.putExtra("count", countAction)
        setResult(Activity.RESULT_OK, intent)
    }
}
