/*
 * Shows the "all" tab of a search: it runs one combined search for the host activity's key and
 * splits the reply by item type into an author list and three content lists. Each item's data is
 * converted through Gson into a typed list, then handed to three child SearchResultFragments. The
 * first author fills a user box, with a follow button, and the other authors become a row of small
 * avatars. Following or unfollowing sends a request and then broadcasts "author_info_updated". The
 * fragment's own receiver also hears that broadcast, so it updates the first author's state and
 * redraws the box. bindViews must run before bindListeners and loadSearchData, because both use
 * the lateinit views.
 */
package com.brinonia.app.pages.search

import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.SearchService
import com.brinonia.app.api.UserRepository
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.broadcasts.AuthorInfoBroadCast
import com.brinonia.app.models.AuthorInfo
import com.brinonia.app.models.Search
import com.brinonia.app.models.SearchItem
import com.brinonia.app.models.ZansOrigin
import com.brinonia.app.pages.author.AuthorActivity
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.brinonia.app.util.PrefsStore
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class SearchAllFragment : BaseFragment2() {

    /**
     * Pull-to-refresh reloads the whole search, while load-more only pages the zanmsg child list.
     */
    private lateinit var pageRefreshLayout: SmartRefreshLayout

    private lateinit var userBoxLayout : ConstraintLayout
    private lateinit var userAvatarView : ImageView
    private lateinit var userNicknameView : TextView
    private lateinit var userFollowView : TextView
    private lateinit var userRelatedScroll : HorizontalScrollView
    /**
     * First child of userRelatedScroll; it holds one avatar for each author after the first and is
     * emptied on every bind.
     */
    private lateinit var userRelatedBox : LinearLayout

    /**
     * Resolved by id from childFragmentManager in bindViews; each one receives its list through
     * setData.
     */
    private lateinit var articleFragment : SearchResultFragment
    private lateinit var votingFragment : SearchResultFragment
    private lateinit var zanmsgFragment : SearchResultFragment

    private lateinit var articleMoreView : TextView
    private lateinit var votingMoreView : TextView

    /**
     * Id of the signed-in user, read from prefs; it stays 0 when the stored value is -1. Used to
     * hide the follow button on the user's own entry.
     */
    private var selfId : Long = 0L

    private lateinit var authorInfoReceiver: AuthorInfoBroadCast

    // 列表缓存
    private val gson = com.google.gson.Gson()
    /**
     * Last key actually searched; loadSearchData compares it with the activity's key to skip a
     * repeated load.
     */
    var searchKey = ""
        private set
    /**
     * Paging cursor from the ZANMSG item, or "" when that item or its cursor is absent.
     */
    private var zanmsgCursor = ""
    /**
     * Null when the reply lacks that type: Gson writes null as "null" and reads it back as null.
     * Also null when the conversion throws.
     */
    private var authorList : ArrayList<AuthorInfo>? = ArrayList()
    private var articleList : ArrayList<ZansOrigin>? = ArrayList()
    private var votingList : ArrayList<ZansOrigin>? = ArrayList()
    private var zanmsgList : ArrayList<ZansOrigin>? = ArrayList()

    private fun registerAuthorReceiver() {
        // Guard so that a second onCreateView on the same instance does not create and register
        // another receiver.
        if(::authorInfoReceiver.isInitialized) return
        authorInfoReceiver = AuthorInfoBroadCast()
        authorInfoReceiver.setListener { context, intent ->
            var id = intent!!.getLongExtra("id", 0)
            var isFollow = intent.getBooleanExtra("isFollow", false)
            authorList?.let {
                if(it != null && it.size > 0 && it[0].user_id == id) {
                    it[0].following = isFollow
                    bindUserBox()
                }
            }
        }
        context?.registerReceiver(authorInfoReceiver, IntentFilter("author_info_updated"))
    }

    // ========== 加载用户数据 ==========
    private fun bindUserBox() {
        // Cleared first so that a rebind after a refresh or broadcast does not append duplicate
        // avatars.
        userRelatedBox.removeAllViews()
        authorList?.let {
            for((index, item) in it.withIndex()) {
                if(index == 0) {
                    ImageUtils.loadImage(context, userAvatarView, item.avatar, -1)
                    userNicknameView.text = item.nickname
                    if(item.user_id == selfId) {
                        userFollowView.visibility = View.GONE
                    } else {
                        userFollowView.visibility = View.VISIBLE
                        // A followed author shows "已关注" in grey on whiteSmoke; otherwise "关注"
                        // appears in black on white.
                        userFollowView.text = if(item.following) "已关注" else "关注"
                        userFollowView.setTextColor(Color.parseColor(if(item.following) "#4d4d4d" else "#000000"))
                        userFollowView.setBackgroundColor(if(item.following) ContextCompat.getColor(context!!, R.color.whiteSmoke) else ContextCompat.getColor(context!!, R.color.white))
                    }
                    userAvatarView.setOnClickListener(MainAvatarClickListener(item, this))
                } else {
                    var imageView = ImageView(context!!)
                    // Sizes are given in dp and converted to pixels, so avatars look the same at
                    // every screen density.
                    var width = CommonUtils.dipToPixels(context!!, 36f)
                    var height = CommonUtils.dipToPixels(context!!, 36f)
                    var layoutParams = LinearLayout.LayoutParams(width, height)
                    layoutParams.marginEnd = CommonUtils.dipToPixels(context!!, 8f)
                    imageView.layoutParams = layoutParams
                    ImageUtils.loadImage(context!!, imageView, item.avatar, -1)
                    imageView.setOnClickListener(RelatedAvatarClickListener(item, this))
                    userRelatedBox.addView(imageView)
                }
            }
        }
        // The whole box is hidden when the list is null or empty.
        if(authorList == null || authorList!!.size == 0) {
            userBoxLayout.visibility = View.GONE
        } else userBoxLayout.visibility = View.VISIBLE
    }

    // ========== 初始化方法 ==========
    private fun pushListsToFragments() {
        // Each child gets its type constant and list; only zanmsg also gets the cursor, for later
        // pages.
        articleFragment.setData(Search.PUBLISHED_ARTICLE.type, articleList)
        votingFragment.setData(Search.VOTIGN_ARTICLE.type, votingList)
        zanmsgFragment.setData(Search.ZANMSG.type, zanmsgList, zanmsgCursor)
    }

    private fun bindListeners() {
        // 刷新事件
        pageRefreshLayout.setOnRefreshListener(object : com.scwang.smartrefresh.layout.listener.OnRefreshListener {
            override fun onRefresh(refreshLayout: com.scwang.smartrefresh.layout.api.RefreshLayout) {
                // Clears an earlier no-more-data state so that the footer can load again after a
                // refresh.
                pageRefreshLayout.resetNoMoreData()
                // isRefresh true bypasses the same-key check in loadSearchData.
                loadSearchData(true, false)
            }
        })
        pageRefreshLayout.setOnLoadMoreListener(object : com.scwang.smartrefresh.layout.listener.OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: com.scwang.smartrefresh.layout.api.RefreshLayout) {
                zanmsgFragment.loadData(true, true)
            }
        })
        // 子列表更新事件
        zanmsgFragment.setDataChangedListener { moreMsg, loadMore ->
            if(loadMore) {
                // When the child reports loadMore as true, the footer is set to no more data.
                // Otherwise loading ends with moreMsg passed as the success flag.
                pageRefreshLayout.finishLoadMoreWithNoMoreData()
            } else {
                pageRefreshLayout.finishLoadMore(moreMsg)
            }
        }
        // 用户操作事件
        userFollowView.setOnClickListener { updateview ->
            authorList?.let {
                if(authorList != null && authorList!!.size > 0) {
                    // Sends the first author's current state, and the request reverses it: a
                    // followed author is unfollowed.
                    sendFollowRequest(authorList!![0].user_id, authorList!![0].following)
                }
            }
        }
        articleMoreView.setOnClickListener {
            var activity = activity as SearchResultActivity
            // Switches the host pager to the tab whose index equals the type constant. This casts
            // activity, so it assumes a SearchResultActivity host.
            activity.pagerVP.setCurrentItem(Search.PUBLISHED_ARTICLE.type)
        }
        votingMoreView.setOnClickListener {
            var activity = activity as SearchResultActivity
            activity.pagerVP.setCurrentItem(Search.VOTIGN_ARTICLE.type)
        }
    }

    private fun bindViews(view : View) {
        articleFragment = childFragmentManager.findFragmentById(R.id.articleFrag) as SearchResultFragment
        votingFragment = childFragmentManager.findFragmentById(R.id.votingFrag) as SearchResultFragment
        zanmsgFragment = childFragmentManager.findFragmentById(R.id.zanmsgFrag) as SearchResultFragment

        pageRefreshLayout = view.findViewById<SmartRefreshLayout>(R.id.search_all_pager)

        userBoxLayout = view.findViewById<ConstraintLayout>(R.id.search_all_user_box)
        userAvatarView = view.findViewById<ImageView>(R.id.search_all_user_avatar)
        userNicknameView = view.findViewById<TextView>(R.id.search_all_user_nickname)
        val userIntroView = view.findViewById<TextView>(R.id.search_all_user_intro)
        userFollowView = view.findViewById<TextView>(R.id.search_all_user_is_follow)
        userRelatedScroll = view.findViewById<HorizontalScrollView>(R.id.search_all_user_related_box)
        // Assumes the scroll view's first child is a LinearLayout.
        userRelatedBox = userRelatedScroll.getChildAt(0) as LinearLayout

        articleMoreView = view.findViewById<TextView>(R.id.search_all_article_more)
        votingMoreView = view.findViewById<TextView>(R.id.search_all_voting_more)
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.unregisterReceiver(authorInfoReceiver)
    }

    // ========== 复写方法 ==========
    override fun onResume() {
        super.onResume()
    }

    override fun onCreateView(inflater : LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Views are bound before listeners and the initial load, and the receiver is registered
        // last.
        var view = inflater.inflate(R.layout.fragment_search_all, container, false)
        bindViews(view)
        bindListeners()
        // On the first call searchKey is "", so the search runs unless the activity's key is also
        // "".
        loadSearchData(false, false)
        registerAuthorReceiver()
        return view
    }

    // ========== 业务方法 ==========
    fun loadSearchData(isRefresh:Boolean = false, append:Boolean = false) {
        // -1 marks no stored id, so selfId keeps its earlier value.
        if(PrefsStore.getLong2(context!!, "self_id") != -1L) {
            selfId = PrefsStore.getLong2(context!!, "self_id")
        }
        try {
            // Loads when the key changed or when a refresh or append is asked for. Example: "cat"
            // has already been searched and the view is recreated, so it returns; pulling to
            // refresh loads again.
            if(searchKey != (activity as SearchResultActivity).key || isRefresh || append) {
                searchKey = (activity as SearchResultActivity).key
            } else {
                return
            }
            // Passes context, the refresh flag, the success and failure callbacks, the key and the
            // ALL type. It returns early if the fragment is detached.
            SearchService.searchByType(
                context ?: return,
                isRefresh,
                { searchItems, newCursor ->
                    searchItems?.let {
                        // Each category's data is written to JSON and read back with a TypeToken
                        // to get a typed list; a failed conversion leaves that list null.
                        var authorInfoListType = object : com.google.gson.reflect.TypeToken<ArrayList<AuthorInfo>>() {}.type
                        authorList = try {
                            gson.fromJson(
                                gson.toJson(
                                    (it.firstOrNull { e -> (e as SearchItem).type == Search.USER.type } as SearchItem?)?.data
                                ), authorInfoListType
                            )
                        } catch (e : Throwable) {
                            null
                        }
                        var articleListType = object : com.google.gson.reflect.TypeToken<ArrayList<ZansOrigin>>() {}.type
                        articleList = try {
                            gson.fromJson(
                                gson.toJson(
                                    (it.firstOrNull { e -> (e as SearchItem).type == Search.PUBLISHED_ARTICLE.type } as SearchItem?)?.data
                                ), articleListType
                            )
                        } catch (e : Throwable) {
                            null
                        }
                        var votingListType = object : com.google.gson.reflect.TypeToken<ArrayList<ZansOrigin>>() {}.type
                        votingList = try {
                            gson.fromJson(
                                gson.toJson(
                                    (it.firstOrNull { e -> (e as SearchItem).type == Search.VOTIGN_ARTICLE.type } as SearchItem?)?.data
                                ), votingListType
                            )
                        } catch (e : Throwable) {
                            null
                        }
                        var zanmsgListType = object : com.google.gson.reflect.TypeToken<ArrayList<ZansOrigin>>() {}.type
                        zanmsgList = try {
                            gson.fromJson(
                                gson.toJson(
                                    (it.firstOrNull { e -> (e as SearchItem).type == Search.ZANMSG.type } as SearchItem?)?.data
                                ), zanmsgListType
                            )
                        } catch (e : Throwable) {
                            null
                        }
                        // Reads the cursor from the same ZANMSG item used for zanmsgList.
                        zanmsgCursor = (it.firstOrNull { e -> (e as SearchItem).type == Search.ZANMSG.type } as SearchItem?)?.cursor ?: ""
                        pushListsToFragments()
                    }
                    // Runs even when searchItems is null, in which case the old lists are redrawn
                    // and the refresh still reports success.
                    bindUserBox()
                    pageRefreshLayout.finishRefresh(true)
                },
                {
                    // A non-empty server message is shown as is. Otherwise handleErrorCode gets
                    // the code, and a toast with the code appears only if it returns false.
                    pageRefreshLayout.finishRefresh(false)
                    if(it.second.isNotEmpty()) {
                        DialogUtils.showToast(context, it.second)
                    } else {
                        if(!DialogUtils.handleErrorCode(context, it.first)) {
                            DialogUtils.showToast(context, "获取失败：${it.first}")
                        }
                    }
                },
                searchKey,
                Search.ALL.type
            )
        } catch (e : Throwable) {
            // Any exception, such as the activity cast failing, ends the load without a message.
            return
        }
    }

    private fun sendFollowRequest(userId:Long, currentFollow:Boolean) {
        // A followed author gets a DELETE on the following path, and an unfollowed one gets a POST
        // with an empty map.
        if(currentFollow) {
            ApiClient.deleteJson(
                context, "/user/following/$userId",
                {
                    // The UI changes only through this broadcast, which the fragment's own
                    // receiver picks up to update authorList[0].
                    broadcastFollowState(userId, false)
                    context?.let { ctx ->
                        DialogUtils.showToast(ctx, "取关成功")
                        // The cached user data is dropped so that later reads see the new follow
                        // state.
                        UserRepository.clearUserCache(ctx, userId)
                    }
                },
                {
                    if(it.second.isNotEmpty()) {
                        // return@deleteJson ends the callback when the fragment has no context.
                        DialogUtils.showToast(context ?: return@deleteJson, it.second)
                    } else {
                        if(!DialogUtils.handleErrorCode(context, it.first)) {
                            DialogUtils.showToast(context!!, "取关失败：${it.first}")
                        }
                    }
                }
            )
        } else {
            ApiClient.postJson(
                context!!, "/user/following/$userId", mapOf(),
                {
                    broadcastFollowState(userId, true)
                    context?.let { ctx ->
                        DialogUtils.showToast(ctx, "关注成功")
                        UserRepository.clearUserCache(ctx, userId)
                    }
                },
                {
                    if(it.second.isNotEmpty()) {
                        // return@postJson ends the callback when the fragment has no context.
                        DialogUtils.showToast(context ?: return@postJson, it.second)
                    } else {
                        if(!DialogUtils.handleErrorCode(context, it.first)) {
                            DialogUtils.showToast(context!!, "关注失败：${it.first}")
                        }
                    }
                }
            )
        }
    }

    /**
     * When isFollow is null the extra is left out, and the receiver then reads false.
     */
    private fun broadcastFollowState(id:Long, isFollow:Boolean?) {
        val intent = Intent("author_info_updated")
        intent.putExtra("id", id)
        isFollow?.let {
            intent.putExtra("isFollow", isFollow)
        }
        // Does nothing when the fragment has no activity.
        activity?.sendBroadcast(intent)
    }

    // ========== 内部类 ==========
    internal class MainAvatarClickListener(private val author: AuthorInfo, private val fragment: SearchAllFragment) : View.OnClickListener {
        override fun onClick(updateview: View) {
            val intent = Intent(fragment.context!!, AuthorActivity::class.java)
            intent.putExtra("userId", author.user_id)
            fragment.context!!.startActivity(intent)
        }
    }

    /**
     * Behaves like MainAvatarClickListener but is attached to each related avatar.
     */
    internal class RelatedAvatarClickListener(private val author: AuthorInfo, private val fragment: SearchAllFragment) : View.OnClickListener {
        override fun onClick(updateview: View) {
            val intent = Intent(fragment.context!!, AuthorActivity::class.java)
            intent.putExtra("userId", author.user_id)
            fragment.context!!.startActivity(intent)
        }
    }
}
