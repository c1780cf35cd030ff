/*
 * Shows one profile screen: a collapsing header with avatar, name, intro and follow counts, an
 * action row, and a ViewPager of HomeContentFragment tabs inside a SmartRefreshLayout. onInflate
 * reads pageMode from XML before onCreateView binds the views and registers a receiver for
 * "author_info_updated". In own-profile mode onCreateView builds the pages at once; otherwise
 * setUserIds later builds the pages, loads the author info and adjusts the buttons. loadPages must
 * create the adapter before setupListeners runs, because the listeners look up pages through it.
 * Each tab's last load-more status is cached so that switching tabs can restore the refresh
 * footer's state.
 */
package com.brinonia.app.pages.main

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.MessageRepository
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.base.PagerFragmentAdapter
import com.brinonia.app.broadcasts.AuthorInfoBroadCast
import com.brinonia.app.fragments.HomeContentFragment
import com.brinonia.app.models.AuthorInfo
import com.brinonia.app.models.LoadMoreStatus
import com.brinonia.app.models.Pager
import com.brinonia.app.models.SpannableSetItem
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.author.AuthorFollowActivity
import com.brinonia.app.pages.news.NewsConversationsActivity
import com.brinonia.app.pages.user.UserInviteActivity
import com.brinonia.app.pages.user.setting.UserEditActivity
import com.brinonia.app.pages.user.setting.UserSettingActivity
import com.brinonia.app.pages.user.wallet.UserWalletActivity
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.brinonia.app.util.PrefsStore
import com.scwang.smartrefresh.layout.SmartRefreshLayout

/**
 * Hosts one profile screen. A pageMode of -1 means the signed-in user's own profile, with three
 * tabs. Any other value shows the profile given through setUserIds, with two tabs, and with
 * follow and chat replaced by edit and invite when userId equals ownUserId.
 */
class UserFragment : BaseFragment2() {
    /**
     * The profile being shown, null until setUserIds. In own-profile mode it stays null, and the
     * pages get their id from UserRepository.fetchUserId instead.
     */
    private var userId: Long? = null
    /**
     * Compared with userId to choose between the edit/invite pair and the follow/chat pair.
     */
    private var ownUserId: Long? = null
    /**
     * Set only in onInflate from the layout attribute, and read in onCreateView to decide whether
     * pages load right away.
     */
    private var pageMode = -1
    /**
     * The last author info fetched. The follow button and the chat title read it, so both stay
     * inert or blank until the first fetch succeeds.
     */
    private var authorInfo: AuthorInfo? = null
    private var userInfoReceiver: AuthorInfoBroadCast? = null

    private lateinit var backImage: ImageView
    private lateinit var settingImage: ImageView
    private lateinit var scanImage: ImageView
    private lateinit var headNicknameText: TextView
    private lateinit var pagerRefresh: SmartRefreshLayout
    private lateinit var appBarLayout: AppBarLayout

    private lateinit var avatarImage: ImageView
    private lateinit var nicknameText: TextView
    private lateinit var introText: TextView
    private lateinit var followingText: TextView
    private lateinit var followersText: TextView
    private lateinit var editText: TextView
    private lateinit var inviteImage: ImageView
    private lateinit var walletBox: LinearLayout
    private lateinit var tabZanmsgText: TextView
    private lateinit var tabArticleText: TextView
    private lateinit var tabCollectText: TextView
    private lateinit var tabIndicator: ImageView
    private lateinit var viewPager: ViewPager

    /**
     * The last status each tab reported to its load-more listener. selectTab replays the visible
     * tab's value into the shared footer.
     */
    private var zanmsgStatus = LoadMoreStatus.SUCCESS.status
    private var articleStatus = LoadMoreStatus.SUCCESS.status
    private var collectStatus = LoadMoreStatus.SUCCESS.status
    /**
     * Assigned only in loadPages. In own-profile mode that happens in an async callback, so any
     * code that reads it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: PagerFragmentAdapter

    /**
     * findViews must run first because every later step touches lateinit views. Only own-profile
     * mode loads here; other modes wait for setUserIds to supply the ids.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_user, container, false)
        findViews(view)
        registerUserInfoReceiver()
        if (pageMode == -1) {
            loadPages(false)
            updateViewMode()
        }
        markViewCreated()
        return view
    }

    /**
     * When the fragment is declared in XML this runs before onCreateView, so pageMode is known
     * when the view is built. A null context or a missing attribute leaves it at -1. Recycling
     * returns the TypedArray to the pool.
     */
    override fun onInflate(context: Context?, attrs: AttributeSet?, savedInstanceState: Bundle?) {
        val ta = context?.obtainStyledAttributes(attrs, R.styleable.UserFragment)
        pageMode = ta?.getInt(0, -1) ?: -1
        ta?.recycle()
        super.onInflate(context, attrs, savedInstanceState)
    }

    /**
     * Skipped when no token is stored. It passes refresh=false, whereas setUserIds,
     * pull-to-refresh and the broadcast listener all pass true.
     */
    override fun loadLazyData() {
        if (PrefsStore.getString(context, "token").isNotEmpty()) {
            loadAuthorInfo(false)
        }
    }

    /**
     * Releases the receiver created in registerUserInfoReceiver.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (userInfoReceiver != null) {
            activity?.unregisterReceiver(userInfoReceiver)
        }
    }

    private fun findViews(view: View) {
        backImage = view.findViewById(R.id.fragment_user_back)
        settingImage = view.findViewById(R.id.fragment_user_info_setting)
        scanImage = view.findViewById(R.id.fragment_user_info_scan)
        headNicknameText = view.findViewById(R.id.fragment_user_head_nickname)
        pagerRefresh = view.findViewById(R.id.fragment_user_refresh)
        appBarLayout = view.findViewById(R.id.fragment_user_app_bar)
        avatarImage = view.findViewById(R.id.fragment_user_avatar)
        nicknameText = view.findViewById(R.id.fragment_user_nickname)
        introText = view.findViewById(R.id.fragment_user_intro)
        followingText = view.findViewById(R.id.fragment_user_following)
        followersText = view.findViewById(R.id.fragment_user_followers)
        editText = view.findViewById(R.id.fragment_user_edit)
        inviteImage = view.findViewById(R.id.fragment_user_invite)
        walletBox = view.findViewById(R.id.fragment_user_wallet_box)
        tabZanmsgText = view.findViewById(R.id.fragment_user_tab_zanmsg)
        tabArticleText = view.findViewById(R.id.fragment_user_tab_article)
        tabCollectText = view.findViewById(R.id.fragment_user_tab_collection)
        tabIndicator = view.findViewById(R.id.fragment_user_tab_indicator)
        viewPager = view.findViewById(R.id.fragment_user_view_page)
    }

    /**
     * Any earlier receiver is removed first, so repeated onCreateView calls leave only one
     * receiver. The listener ignores the broadcast's extras and always reloads with refresh=true.
     * Because sendFollowBroadcast uses the same action, this fragment's own follow toggles trigger
     * that reload and update the counts.
     */
    private fun registerUserInfoReceiver() {
        userInfoReceiver?.let { activity?.unregisterReceiver(it) }
        userInfoReceiver = AuthorInfoBroadCast()
        userInfoReceiver?.setListener { _, _ -> loadAuthorInfo(true) }
        context?.registerReceiver(userInfoReceiver, IntentFilter("author_info_updated"))
    }

    /**
     * Runs from loadPages once the adapter holds its pages. The third page exists only in
     * own-profile mode, which is why getItem(2) is reached only inside the pageMode == -1 branch.
     * The animation bundle is used for the edit, invite and wallet-login screens.
     */
    private fun setupListeners() {
        val option = ActivityOptions.makeCustomAnimation(activity, R.anim.frag_open_in_pop, R.anim.frag_open_out_pop).toBundle()

        settingImage.setOnClickListener { view ->
            activity?.startActivity(Intent(context, UserSettingActivity::class.java))
        }

        // For another user's profile this button toggles following, using the current flag from
        // authorInfo. If that info has not loaded yet, the click does nothing.
        editText.setOnClickListener { view ->
            if (pageMode != -1 && userId != ownUserId) {
                authorInfo?.let {
                    changeFollow(it.following)
                }
            } else {
                val intent = Intent(context, UserEditActivity::class.java)
                startActivity(intent, option)
            }
        }

        // In own-profile mode the first test fails, so the userId!! below is never reached with a
        // null id. A null conversation is reported as error code 99999. Errors follow the usual
        // pattern: show the server message if there is one, else let handleErrorCode deal with the
        // code, else show a generic toast with the code.
        inviteImage.setOnClickListener { view ->
            if (pageMode != -1 && userId != ownUserId) {
                MessageRepository.loadConversation(context!!, userId!!, { conversation ->
                    if (conversation == null) {
                        DialogUtils.handleErrorCode(context, 99999)
                    } else {
                        val intent = Intent(context, NewsConversationsActivity::class.java)
                        intent.putExtra("id", conversation.id)
                        intent.putExtra("targetId", userId!!)
                        intent.putExtra("targetName", authorInfo?.nickname)
                        startActivity(intent)
                    }
                }) { error ->
                    if (error.second.isNotEmpty()) {
                        DialogUtils.showToast(context, error.second)
                    } else if (!DialogUtils.handleErrorCode(context, error.first)) {
                        DialogUtils.showToast(context, "获取失败：${error.first}")
                    }
                }
            } else {
                val intent = Intent(context, UserInviteActivity::class.java)
                startActivity(intent, option)
            }
        }

        // Without a stored token the user is sent to AuthActivity with FLAG_ACTIVITY_CLEAR_TOP
        // instead of the wallet.
        walletBox.setOnClickListener { view ->
            if (PrefsStore.getString(context, "token").isEmpty()) {
                val intent = Intent(context, AuthActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent, option)
                return@setOnClickListener
            }
            activity?.startActivity(Intent(context, UserWalletActivity::class.java))
        }

        // selectTab is called directly because onPageSelected does not fire when the chosen tab is
        // already the current page.
        tabZanmsgText.setOnClickListener { view ->
            viewPager.currentItem = 0
            selectTab(0)
        }

        tabArticleText.setOnClickListener { view ->
            viewPager.currentItem = 1
            selectTab(1)
        }

        tabCollectText.setOnClickListener { view ->
            viewPager.currentItem = 2
            selectTab(2)
        }

        // Without a token the spinner is stopped by hand, since no load will finish it. Otherwise
        // the header is reloaded and only the current tab refreshes, through the refresh branch of
        // loadPages.
        pagerRefresh.setOnRefreshListener { view ->
            if (PrefsStore.getString(context, "token").isEmpty()) {
                val intent = Intent(context, AuthActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                pagerRefresh.finishRefresh()
                return@setOnRefreshListener
            }
            loadAuthorInfo(true)
            loadPages(true)
        }

        (adapter.getItem(0) as HomeContentFragment).setOnLoadMoreListener { status ->
            zanmsgStatus = status
            // The status is stored even when this tab is not visible. Only SUCCESS and NOMOREDATA
            // change the footer here; other values such as PENDING are just kept for selectTab.
            if (status == LoadMoreStatus.SUCCESS.status) {
                pagerRefresh.finishLoadMore(true)
            } else if (status == LoadMoreStatus.NOMOREDATA.status) {
                pagerRefresh.finishLoadMoreWithNoMoreData()
            }
        }

        (adapter.getItem(1) as HomeContentFragment).setOnLoadMoreListener { status ->
            articleStatus = status
            if (status == LoadMoreStatus.SUCCESS.status) {
                pagerRefresh.finishLoadMore(true)
            } else if (status == LoadMoreStatus.NOMOREDATA.status) {
                pagerRefresh.finishLoadMoreWithNoMoreData()
            }
        }

        // Loading more is driven by this check rather than a load-more listener. Each time the
        // layout asks whether it can load more and the current page's list is at its bottom, that
        // page is told to load its next batch. The default boundary decision is still returned.
        pagerRefresh.setScrollBoundaryDecider(object : com.scwang.smartrefresh.layout.impl.ScrollBoundaryDeciderAdapter() {
            override fun canLoadMore(view: View): Boolean {
                val fragment = adapter.getItem(viewPager.currentItem) as HomeContentFragment
                if (fragment.isListAtBottom()) {
                    (adapter.getItem(viewPager.currentItem) as HomeContentFragment).loadData(true, true)
                }
                return super.canLoadMore(view)
            }
        })

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            /**
             * offset为偏移比例，offsetPx为根据offset算出来的位移量值
             */
            override fun onPageScrolled(pos: Int, offset: Float, offsetPx: Int) {
                // Margin that centres the indicator under a tab. With a tab 200px wide and an
                // indicator 40px wide, startPos is 80, and one tab slot is 40 + 2 × 80 = 200px.
                val startPos = (tabZanmsgText.width.toFloat() - tabIndicator.width.toFloat()) / 2

                //计算位移量（缩放因子）
                val endPos = offsetPx.toFloat() / context!!.resources.displayMetrics.widthPixels

                // endPos is the swipe fraction measured against the screen width, not the pager
                // width.
                var targetPos: Float

                //如果位移量为0，直接根据“页面位置”设置 指示器的位置（绝对值）
                if (endPos == 0f) {
                    // At rest on page 1 with the numbers above: (40 + 160) × 1 + 80 = 280px.
                    targetPos = (tabIndicator.width + startPos * 2) * pos + startPos
                    tabIndicator.translationX = targetPos
                } else {
                    //在原来的位移值（绝对值）的基础上加上位移量
                    val startReal = (tabIndicator.width + startPos * 2) * pos + startPos
                    // On page 0, a swipe of 540px on a 1080px screen gives endPos 0.5. The slide
                    // is 200 × 0.5 = 100, so the indicator sits at 80 + 100 = 180px.
                    val transOffset = (tabIndicator.width + startPos * 2) * endPos
                    targetPos = startReal + transOffset
                    tabIndicator.translationX = targetPos
                }
            }

            // Recolours the tabs and restores the new page's footer state after a swipe.
            override fun onPageSelected(pos: Int) {
                selectTab(pos)
            }

        })

        // The app bar reports a negative offset as it collapses, so it is negated here. With a
        // totalScrollRange of 300 and an offset of -240, the factor is 0.8 and the alpha is 0.8.
        // At 0.7 or below only the alpha is cleared; visibility is left as it was.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, verticalOffset ->
            val verticalOffset = -verticalOffset
            val factor = verticalOffset * 1.0 / appBarLayout.totalScrollRange
            if (factor > 0.7) {
                headNicknameText.alpha = factor.toFloat()
                headNicknameText.visibility = View.VISIBLE
            } else {
                headNicknameText.alpha = 0f
            }
        })

        // Own profile: the follow lists open with isSelf, and the third tab gets its listener.
        // Other profiles instead use the back button, which closes the hosting activity.
        if (pageMode == -1) {
            followersText.setOnClickListener { view ->
                val intent = Intent(context, AuthorFollowActivity::class.java)
                intent.putExtra("page", "followers")
                intent.putExtra("isSelf", true)
                activity?.startActivity(intent)
            }

            followingText.setOnClickListener { view ->
                val intent = Intent(context, AuthorFollowActivity::class.java)
                intent.putExtra("page", "following")
                intent.putExtra("isSelf", true)
                activity?.startActivity(intent)
            }

            (adapter.getItem(2) as HomeContentFragment).setOnLoadMoreListener { status ->
                collectStatus = status
                if (status == LoadMoreStatus.SUCCESS.status) {
                    pagerRefresh.finishLoadMore(true)
                } else if (status == LoadMoreStatus.NOMOREDATA.status) {
                    pagerRefresh.finishLoadMoreWithNoMoreData()
                }
            }
        } else {
            backImage.setOnClickListener { view ->
                activity?.finish()
            }
        }
    }

    /**
     * Uses the bound views and, for other profiles, compares userId with ownUserId, so it must run
     * after findViews and, outside own-profile mode, after setUserIds has stored the ids.
     */
    private fun updateViewMode() {
        if (pageMode != -1) {
            backImage.visibility = View.VISIBLE
            tabCollectText.visibility = View.GONE
            // Viewing someone else: the wallet is hidden too, invite becomes chat,
            // and edit becomes a follow button. Its text stays blank until loadAuthorInfo fills
            // it.
            if (userId != ownUserId) {
                walletBox.visibility = View.GONE
                inviteImage.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.invite_chat))
                editText.background = ContextCompat.getDrawable(context!!, R.drawable.btn_follow_bg)
                editText.setTextColor(ContextCompat.getColor(context!!, R.color.colorFF1053))
                editText.text = ""
            }
        } else {
            scanImage.visibility = View.VISIBLE
            settingImage.visibility = View.VISIBLE
        }
    }

    /**
     * The argument is the current following state: false sends a POST to follow, and true sends a
     * DELETE to unfollow. On success the broadcast carries the new state, and the cached user is
     * cleared so that the receiver's reload fetches fresh counts. The context ?: return guards
     * skip the rest once the fragment has detached.
     */
    private fun changeFollow(follow: Boolean) {
        if (!follow) {
            ApiClient.postJson(context!!, "/user/following/$userId", null, { json ->
                sendFollowBroadcast(userId!!, true)
                UserRepository.clearUserCache(context ?: return@postJson, userId)
            }, { error ->
                followersText.text = CommonUtils.addNumericOffset(followersText.text.toString(), -1)
                if (error.second.isNotEmpty()) {
                    DialogUtils.showToast(context ?: return@postJson, error.second)
                } else if (!DialogUtils.handleErrorCode(context, error.first)) {
                    DialogUtils.showToast(context, "关注失败：${error.first}")
                }
            })
        } else {
            ApiClient.deleteJson(context, "/user/following/$userId", { json ->
                sendFollowBroadcast(userId!!, false)
                UserRepository.clearUserCache(context ?: return@deleteJson, userId)
            }, { error ->
                followersText.text = CommonUtils.addNumericOffset(followersText.text.toString())
                if (error.second.isNotEmpty()) {
                    DialogUtils.showToast(context ?: return@deleteJson, error.second)
                } else if (!DialogUtils.handleErrorCode(context, error.first)) {
                    DialogUtils.showToast(context, "取消失败：${error.first}")
                }
            })
        }
    }

    /**
     * With refresh=true only the visible tab reloads; no pages are rebuilt. Otherwise a fresh
     * adapter is created. Own-profile mode waits for its own id, then adds three tabs of types 0,
     * 1 and 2. Other profiles get two tabs at once, using userId or 0 when it is null.
     */
    private fun loadPages(refresh: Boolean) {
        if (refresh) {
            (adapter.getItem(viewPager.currentItem) as HomeContentFragment).loadData(loadMore = false, refresh = true)
            return
        }
        if (pageMode == -1) {
            UserRepository.fetchUserId(context!!, { userId ->
                adapter = PagerFragmentAdapter(childFragmentManager)
                val pag1 = HomeContentFragment()
                val args = Bundle()
                args.putLong("userId", userId)
                args.putInt("type", 0)
                pag1.arguments = args
                adapter.addPage(Pager(0, pag1, "动态"))

                val pag2 = HomeContentFragment()
                val args2 = Bundle()
                args2.putLong("userId", userId)
                args2.putInt("type", 1)
                pag2.arguments = args2
                adapter.addPage(Pager(1, pag2, "文章"))

                val pag3 = HomeContentFragment()
                val args3 = Bundle()
                args3.putLong("userId", userId)
                args3.putInt("type", 2)
                pag3.arguments = args3
                adapter.addPage(Pager(2, pag3, "收藏"))

                viewPager.adapter = adapter
                pagerRefresh.finishRefresh(true)
                pagerRefresh.resetNoMoreData()
                // Called inside the callback so that the adapter and all three pages exist before
                // the listeners cast and use them.
                setupListeners()
            })
        } else {
            adapter = PagerFragmentAdapter(childFragmentManager)
            val pag1 = HomeContentFragment()
            val args = Bundle()
            args.putLong("userId", if (userId == null) 0 else userId!!)
            args.putInt("type", 0)
            pag1.arguments = args
            adapter.addPage(Pager(0, pag1, "动态"))

            val pag2 = HomeContentFragment()
            val args2 = Bundle()
            args2.putLong("userId", if (userId == null) 0 else userId!!)
            args2.putInt("type", 1)
            pag2.arguments = args2
            adapter.addPage(Pager(1, pag2, "文章"))

            // The pages are created with no refresh flag, so the check below never changes the
            // current item here.
            viewPager.adapter = adapter
            pagerRefresh.finishRefresh(true)
            pagerRefresh.resetNoMoreData()
            if (refresh) {
                viewPager.currentItem = 0
            }
            setupListeners()
        }
    }

    /**
     * Suppression needed because getString is called with colour resource ids, which returns the
     * colour's string form for highlightText.
     */
    @SuppressLint("ResourceType")
    private fun loadAuthorInfo(refresh: Boolean) {
        UserRepository.fetchAuthorInfo(context, userId, refresh, { info ->
            authorInfo = info
            pagerRefresh.finishRefresh()
            // An empty avatar URL leaves whatever image the layout already shows.
            if (info.avatar.isNotEmpty()) {
                ImageUtils.loadImage(context, avatarImage, info.avatar, -1)
            }
            headNicknameText.text = info.nickname
            nicknameText.text = info.nickname
            introText.text = info.self_intro
            followingText.text = CommonUtils.highlightText("关注 ${info.followings}", arrayListOf(SpannableSetItem(reg = info.followings, color = getString(R.color.colorBABF95))))
            followersText.text = CommonUtils.highlightText("粉丝 ${info.followers}", arrayListOf(SpannableSetItem(reg = info.followers, color = getString(R.color.colorBABF95))))
            // Only another user's profile turns the edit button into a follow label; in
            // own-profile mode its layout text is kept.
            if (pageMode != -1 && ownUserId != userId) {
                editText.text = if (info.following) "已关注" else "+ 关注"
            }
        }) { error ->
            pagerRefresh.finishRefresh()
            if (error.second.isNotEmpty()) {
                DialogUtils.showToast(context!!, error.second)
            } else if (!DialogUtils.handleErrorCode(context!!, error.first)) {
                DialogUtils.showToast(context!!, "获取失败：${error.first}")
            }
        }
    }

    /**
     * Maps a tab's stored status onto the shared footer. NOMOREDATA shows the end marker; PENDING
     * clears that marker and finishes without the success flag; SUCCESS clears it and finishes
     * successfully. Any other value leaves the footer unchanged.
     */
    private fun updateLoadStatus(status: Int) {
        if (status == LoadMoreStatus.NOMOREDATA.status) {
            pagerRefresh.finishLoadMoreWithNoMoreData()
        } else if (status == LoadMoreStatus.PENDING.status) {
            pagerRefresh.resetNoMoreData()
            pagerRefresh.finishLoadMore()
        } else if (status == LoadMoreStatus.SUCCESS.status) {
            pagerRefresh.resetNoMoreData()
            pagerRefresh.finishLoadMore(true)
        }
    }

    /**
     * Tabs are recoloured only while a context exists. An index outside 0 to 2 returns early and
     * skips the status replay too. Other tabs are matched by view id, so each keeps a distinct id.
     */
    private fun selectTab(which: Int) {
        if (context != null) {
            val views = arrayOf(tabZanmsgText, tabArticleText, tabCollectText)
            val selectedView = when (which) {
                0 -> tabZanmsgText
                1 -> tabArticleText
                2 -> tabCollectText
                else -> null
            }
            if (selectedView == null) return
            selectedView.setTextColor(ContextCompat.getColor(context!!, R.color.colorFFFFFF))
            for (v in views) {
                if (v.id != selectedView.id) {
                    v.setTextColor(ContextCompat.getColor(context!!, R.color.colorB0B0B0))
                }
            }
        }

        // Replaying the stored status means that moving from a tab with no more data to one whose
        // status is SUCCESS clears the end marker.
        when (which) {
            0 -> updateLoadStatus(zanmsgStatus)
            1 -> updateLoadStatus(articleStatus)
            2 -> updateLoadStatus(collectStatus)
        }
    }

    /**
     * The action string matches the filter in registerUserInfoReceiver. The isFollow extra is
     * omitted only when null; both callers here pass a value.
     */
    private fun sendFollowBroadcast(userId: Long, isFollow: Boolean?) {
        val intent = Intent("author_info_updated")
        intent.putExtra("id", userId)
        if (isFollow != null) {
            intent.putExtra("isFollow", isFollow)
        }
        activity?.sendBroadcast(intent)
    }

    /**
     * The entry point for other-profile mode. Views must already be bound, since every step
     * touches them. Pages are built first, then the info is fetched with refresh=true, then the
     * buttons are switched to the mode that matches the two ids.
     */
    fun setUserIds(userId: Long, ownUserId: Long) {
        this.userId = userId
        this.ownUserId = ownUserId
        loadPages(false)
        loadAuthorInfo(true)
        updateViewMode()
    }
}
