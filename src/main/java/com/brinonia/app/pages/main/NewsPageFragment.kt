package com.brinonia.app.pages.main

import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.broadcasts.NotificationBroadcast
import com.brinonia.app.models.NewsSummary
import com.brinonia.app.models.Pager
import com.brinonia.app.pages.news.NewsConversationsFragment
import com.brinonia.app.pages.news.NewsListFragment
import com.brinonia.app.services.NotificationService
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore

class NewsPageFragment : BaseFragment2() {

    private lateinit var settingIV: ImageView        // 设置按钮
    private lateinit var tabLikeTV: TextView         // 赞我的
    private lateinit var tabCommentTV: TextView      // 评论
    private lateinit var tabShareTV: TextView        // 转发我的
    private lateinit var tabChatTV: TextView         // 私信
    private lateinit var tabIndicatorIV: ImageView   // 指示器
    private lateinit var tabLikePointIV: ImageView   // 赞提示点
    private lateinit var tabCommentPointIV: ImageView// 评论提示点
    private lateinit var tabSharePointIV: ImageView  // 分享提示点
    private lateinit var tabChatPointIV: ImageView   // 私信提示点
    private lateinit var pagerVP: ViewPager

    private lateinit var pageAdapter: PagerFragmentAdapter

    private var notificationReceiver: NotificationBroadcast? = null // 通知广播接收器

    // 优先切换（进入页面时才选取）
    private var initialSelectionPending = false

    /**
     * 注册消息通知广播接收器
     */
    private fun registerNewsReceiver() {
        notificationReceiver = NotificationBroadcast()

        notificationReceiver?.setListener {
            handleSummary(it)

            if (it != null) {
                tabLikePointIV.visibility = if (it.msg_like > 0) View.VISIBLE else View.GONE         // 点赞信息点
                tabCommentPointIV.visibility = if (it.msg_comment > 0) View.VISIBLE else View.GONE   // 评论提示点
                tabSharePointIV.visibility = if (it.msg_repost > 0) View.VISIBLE else View.GONE      // 转发提示点
                tabChatPointIV.visibility = if (it.msg_chat > 0) View.VISIBLE else View.GONE       // 私信提示点
            }
        }

        activity?.registerReceiver(notificationReceiver, IntentFilter("news_count_update"))
    }

    /**
     *  创建选项卡监听器
     */
    private fun setupTabListeners() {
        settingIV.setOnClickListener {
            DialogUtils.showToast(context, "暂未开放")
        }

        // 设置点击事件
        tabLikeTV.setOnClickListener {
            pagerVP.currentItem = 0
        }

        tabCommentTV.setOnClickListener {
            pagerVP.currentItem = 1
        }

        tabShareTV.setOnClickListener {
            pagerVP.currentItem = 2
        }

        tabChatTV.setOnClickListener {
            pagerVP.currentItem = 3
        }

        pagerVP.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            /**
             * @param position                     当前位置
             * @param position_offset               偏移量（0-1）
             * @param position_offset_pixels        对应像素
             */
            override fun onPageScrolled(position: Int, position_offset: Float, position_offset_pixels: Int) {
                val tab_w_diff = (tabLikeTV.width - tabIndicatorIV.width).toFloat()
                val translate = tab_w_diff / 2

                val margin = position_offset_pixels.toFloat() / resources.displayMetrics.widthPixels
                if (margin == 0f) {
                    tabIndicatorIV.translationX = translate + (tab_w_diff + tabIndicatorIV.width) * position
                } else {
                    tabIndicatorIV.translationX = margin * (tabIndicatorIV.width + tab_w_diff) + translate + (tab_w_diff + tabIndicatorIV.width) * position
                }
            }

            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> highlightTab(2)
                    1 -> highlightTab(1)
                    2 -> highlightTab(0)
                    3 -> highlightTab(3)
                }
            }

            override fun onPageScrollStateChanged(position: Int) {}
        })
    }

    /**
     *  清楚资源
     */
    override fun onDestroyView() {
        super.onDestroyView()

        if (notificationReceiver != null)
            activity?.unregisterReceiver(notificationReceiver) // 消息通知
    }

    /**
     *  页面监听
     */
    override fun onVisibleToUser() {
        CommonUtils.logInfo("enter news page")

        initialSelectionPending = true // 进入页面准备选取显示的选项卡
        if (PrefsStore.getString(context, "token").isNotEmpty()) {
            NotificationService.start(context!!)
        }
    }

    override fun onInvisibleToUser() {
        CommonUtils.logInfo("leave news page")
    }

    /**
     *  初始化控件
     */
    private fun bindViews(v: View) {
        settingIV = v.findViewById(R.id.fragment_news_setting)
        tabLikeTV = v.findViewById(R.id.news_tab_like)
        tabCommentTV = v.findViewById(R.id.news_tab_comment)
        tabShareTV = v.findViewById(R.id.news_tab_share)
        tabChatTV = v.findViewById(R.id.news_list_tab_private)
        tabIndicatorIV = v.findViewById(R.id.news_tab_indicator)
        tabLikePointIV = v.findViewById(R.id.news_tab_like_point)
        tabCommentPointIV = v.findViewById(R.id.news_tab_comment_point)
        tabSharePointIV = v.findViewById(R.id.news_tab_share_point)
        tabChatPointIV = v.findViewById(R.id.news_list_tab_private_point)
        pagerVP = v.findViewById(R.id.news_pager)

        pageAdapter = PagerFragmentAdapter(this.childFragmentManager)
        pagerVP.adapter = pageAdapter

        // 设置适配器

        // 点赞
        val fragmentLike = NewsListFragment()
        val bundleLike = Bundle()
        bundleLike.putInt("type", 2)
        fragmentLike.arguments = bundleLike
        pageAdapter.addPage(Pager(0, fragmentLike, "点赞"))

        // 评论
        val fragmentComment = NewsListFragment()
        val bundleComment = Bundle()
        bundleComment.putInt("type", 1)
        fragmentComment.arguments = bundleComment
        pageAdapter.addPage(Pager(1, fragmentComment, "评论"))

        // 转发
        val fragmentRepost = NewsListFragment()
        val bundleRepost = Bundle()
        bundleRepost.putInt("type", 0)
        fragmentRepost.arguments = bundleRepost
        pageAdapter.addPage(Pager(2, fragmentRepost, "转发"))

        // 私信
        val fragmentChat = NewsConversationsFragment()
        pageAdapter.addPage(Pager(3, fragmentChat, "私信"))

        pagerVP.currentItem = 0

        // 默认选中点赞页面
        highlightTab(2)
    }

    /**
     * 高亮选中指定的选卡页
     *
     * @param position 要点亮的选项卡位置
     *
     */
    private fun highlightTab(position: Int) {
        val arr = arrayOf(tabLikeTV, tabCommentTV, tabShareTV, tabChatTV)

        var selction: TextView? = null

        when (position) {
            0 -> selction = tabShareTV   // 转发
            1 -> selction = tabCommentTV // 评论
            2 -> selction = tabLikeTV    // 赞
            3 -> selction = tabChatTV    // 私信
        }

        if (selction != null) {
            selction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            selction.setTypeface(null, Typeface.BOLD)
            for (item in arr) {
                if (item.id != selction.id) {
                    item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    item.setTypeface(null, Typeface.NORMAL)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_news, container, false)

        bindViews(v)
        setupTabListeners()
        registerNewsReceiver()     // 注册消息通知广播接收器
        NotificationService.start(context!!) // 未读数：角标与提示点
        markViewCreated()
        return v
    }

    private fun handleSummary(summary: NewsSummary?) {
        if (summary != null) {
            val pointAll = summary.msg_comment + summary.msg_like + summary.msg_repost + summary.msg_chat
            if (pointAll > 0) {
                (activity as MainActivity?)?.resolveNews(pointAll)
            } else {
                (activity as MainActivity?)?.clearNotify()
            }
            // 记录第一次 切换到有通知的选项卡
            if (initialSelectionPending) {
                val shown = pagerVP.currentItem
                when {
                    summary.msg_comment > 0 -> {
                        pagerVP.currentItem = 1 // 选中评论
                    }
                    summary.msg_like > 0 -> {
                        pagerVP.currentItem = 0 // 选中赞
                    }
                    summary.msg_repost > 0 -> {
                        pagerVP.currentItem = 2 // 选中转发
                    }
                    summary.msg_chat > 0 -> {
                        pagerVP.currentItem = 3 // 选中私信
                    }
                }
                initialSelectionPending = false
                // 未切换时，显示中的列表由此标记已读
                if (pagerVP.currentItem == shown) pageAdapter.getItem(shown).userVisibleHint = true
            }
        }
    }
}
