/*
 * Shows one category of search results (users, published articles, zanmsg posts or voting
 * articles) for the key held by the hosting SearchResultActivity, and picks the adapter from an
 * integer type. onCreateView builds that adapter and wires the refresh layout. loadData copies the
 * activity's key and calls fetchPage, which asks SearchService.searchByType to either replace the
 * list (refresh) or append a page (load more, sending the saved cursor). It then binds click
 * handlers for that type. Follow changes go out as an "author_info_updated" broadcast that this
 * fragment's receiver turns into row updates. Actions on zanmsg rows call ApiClient, then patch
 * the affected row and clear related caches.
 */
package com.brinonia.app.pages.search

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.TypedArray
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.brinonia.app.R
import com.brinonia.app.adapter.ArticleAdapter as HomeArticleAdapter
import com.brinonia.app.api.ArticleRepository
import com.brinonia.app.api.SearchService
import com.brinonia.app.api.UserRepository
import com.brinonia.app.api.ZanMsgRepository
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.broadcasts.AuthorInfoBroadCast
import com.brinonia.app.components.BubbleMenu
import com.brinonia.app.components.CommentDialog
import com.brinonia.app.models.AuthorInfo
import com.brinonia.app.models.ReportCreate
import com.brinonia.app.models.Search
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.models.ZansOrigin
import com.brinonia.app.pages.author.AuthorActivity
import com.brinonia.app.pages.author.AuthorFollowAdapter
import com.brinonia.app.pages.common.RepostActivity
import com.brinonia.app.pages.common.ReportActivity
import com.brinonia.app.pages.home.HomeBrowseDetailActivity
import com.brinonia.app.pages.home.VoteDetailActivity
import com.brinonia.app.pages.zanmsg.ZanmsgActivity
import com.brinonia.app.pages.zanmsg.ZanmsgAdapter as ZanmsgNewAdapter
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout

/**
 * A fragment that is either created with a "type" argument and loads its own pages, or inflated
 * from XML (see onInflate) and fed through setData.
 */
class SearchResultFragment : BaseFragment2() {

    private lateinit var pagerSRL : SmartRefreshLayout;
    private lateinit var listRV : RecyclerView;
    /**
     * The concrete adapter class is chosen in onCreateView from listType, and every later cast
     * relies on that mapping: USER uses AuthorFollowAdapter, ZANMSG uses ZanmsgNewAdapter, and
     * both article types use HomeArticleAdapter. Casting to another class throws
     * ClassCastException.
     */
    private lateinit var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>;
    // 广播接收
    private var authorInfoReceiver : AuthorInfoBroadCast? = null;
    /**
     * Set while a like or unlike request is in flight. likeListener drops taps until a success or
     * failure callback clears it, so one row never has two like requests running at once.
     */
    private var actionPending : Boolean = false;
    /**
     * Filled asynchronously by UserRepository.fetchUserId and 0 until then. showBubbleMenu
     * compares post authors against this value to decide which menu to show.
     */
    private var currentUserId : Long = 0;
    /**
     * True only for instances inflated from XML. Such instances skip auto refresh, have refresh
     * and load more switched off, and receive their rows through setData.
     */
    private var loadMoreDisabled : Boolean = false;
    /**
     * Called only from the load-more path. The first argument is true on success and false on
     * failure; the second is true when the returned page was null or empty.
     */
    private var dataChangedListener : ((Boolean, Boolean) -> Unit)? = null;
    private var listType : Int = -1;
    /**
     * The search key last loaded. loadData compares it with the activity's key to skip a reload
     * when nothing changed.
     */
    private var key : String = "";
    /**
     * Paging token taken from every search response, on both the refresh and the load-more paths.
     * It is sent back only on load more. setData stores it only for the ZANMSG type.
     */
    private var cursor : String = "";

    /**
     * Supplies the current key to SearchService.clearCache after like and collect actions, so
     * cached results for this search are dropped.
     */
    fun getKey2() : String {
        return key;
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var v : View = inflater.inflate(R.layout.fragment_post, container, false);
        // When an arguments Bundle exists but has no "type", the result is -1 and overrides a
        // value set in onInflate. The XML value survives only when there is no Bundle at all.
        listType = arguments?.getInt("type", -1) ?: listType;
        // This callback is asynchronous, so currentUserId may still be 0 when the first menu
        // opens.
        UserRepository.fetchUserId(context!!) {
            currentUserId = it;
        };
        bindViews(v);

        // Only the USER and ZANMSG lists show follow state, so only they register the follow
        // broadcast receiver.
        when {
            listType == Search.USER.type -> {
                adapter = run {
                    val list = ArrayList<AuthorInfo>();
                    AuthorFollowAdapter(list)
                };
                registerAuthorReceiver(Search.USER.type);
            }
            listType == Search.PUBLISHED_ARTICLE.type -> {
                adapter = run {
                    val list = ArrayList<ZansOrigin>();
                    HomeArticleAdapter(list, !loadMoreDisabled)
                };
            }
            listType == Search.ZANMSG.type -> {
                adapter = run {
                    val list = ArrayList<ZansOrigin>();
                    ZanmsgNewAdapter(list)
                };
                registerAuthorReceiver(Search.ZANMSG.type);
            }
            listType == Search.VOTIGN_ARTICLE.type -> {
                adapter = run {
                    val list = ArrayList<ZansOrigin>();
                    HomeArticleAdapter(list, !loadMoreDisabled)
                }
            }
            else -> {
                DialogUtils.showToast(context!!, "参数错误");
                activity?.finish();
            }
        };

        // A self-loading instance starts with a refresh; its listener (set in setupRefresh) calls
        // loadData(true, false). XML instances get no gestures and show only what setData gives
        // them.
        if (!loadMoreDisabled)
            pagerSRL.autoRefresh();
        else {
            pagerSRL.setEnableRefresh(false);
            pagerSRL.setEnableLoadMore(false);
        }
        listRV.layoutManager = LinearLayoutManager(context);
        listRV.adapter = adapter;
        setupRefresh();
        return v;
    }

    /**
     * Runs for XML declarations before onCreateView. Attribute index 0 of the SearchResultFragment
     * styleable must hold an integer as text, because parseInt throws on anything else, including
     * the text "null" that a missing attribute produces.
     */
    override fun onInflate(context: Context?, attrs: AttributeSet?, savedInstanceState: Bundle?) {
        val a : TypedArray? = context?.obtainStyledAttributes(attrs, R.styleable.SearchResultFragment);
        var type = Integer.parseInt(a?.getText(0).toString());
        a?.recycle();
        listType = type;
        // This marks the instance as externally fed, which onCreateView uses to turn off refresh
        // and load more.
        loadMoreDisabled = true;
        super.onInflate(context, attrs, savedInstanceState);
    }

    /**
     * With both flags false, the call returns early while the activity's key equals the stored
     * key. For example, if "cat" is loaded and the key is still "cat", loadData() does nothing,
     * but loadData(true, false) reloads. The host must be SearchResultActivity for the cast to
     * succeed.
     */
    fun loadData(enableRefresh : Boolean = false, enableLoadMore : Boolean = false) {
        try {
            if (key == (activity as SearchResultActivity).key && !enableLoadMore && !enableRefresh)
                return;
            key = (activity as SearchResultActivity).key;
            if (listType == Search.USER.type) {
                fetchPage(Search.USER.type, enableRefresh, enableLoadMore);
                // The handlers are set on the adapter itself, not on rows, so they also apply to
                // rows that arrive later from the asynchronous fetch.
                bindAuthorActions(adapter as AuthorFollowAdapter);
            } else if (listType == Search.PUBLISHED_ARTICLE.type) {
                fetchPage(Search.PUBLISHED_ARTICLE.type, enableRefresh, enableLoadMore);
                bindArticleActions(adapter as HomeArticleAdapter);
            } else if (listType == Search.ZANMSG.type) {
                fetchPage(Search.ZANMSG.type, enableRefresh, enableLoadMore);
                bindZanmsgActions(adapter as ZanmsgNewAdapter);
            } else if (listType == Search.VOTIGN_ARTICLE.type) {
                fetchPage(Search.VOTIGN_ARTICLE.type, enableRefresh, enableLoadMore);
                bindVoteActions(adapter as HomeArticleAdapter);
            }
        } catch(e : Throwable) {
            // loading errors are ignored
        }
    }

    /**
     * Replaces the rows with data supplied from outside. A null value is ignored, and the USER
     * type has no branch, so user data is dropped. The cursor is stored only for ZANMSG.
     */
    fun setData(type : Int = 0, data : Any?, cur : String = "") {
        if (data == null)
            return;
        if (type == Search.PUBLISHED_ARTICLE.type) {
            (adapter as HomeArticleAdapter).replaceData((data as ArrayList<ZansOrigin>));
            bindArticleActions(adapter as HomeArticleAdapter);
        } else if (type == Search.VOTIGN_ARTICLE.type) {
            (adapter as HomeArticleAdapter).replaceData(data as ArrayList<ZansOrigin>);
            bindVoteActions(adapter as HomeArticleAdapter);
        } else if (type == Search.ZANMSG.type) {
            (adapter as ZanmsgNewAdapter).replaceItems(data as ArrayList<ZansOrigin>);
            bindZanmsgActions(adapter as ZanmsgNewAdapter);
            cursor = cur;
        }
    }

    /**
     * The loadmore flag chooses between two request shapes: appending, which passes the saved
     * cursor, and replacing, which passes none. refresh is forwarded unchanged to SearchService.
     */
    private fun fetchPage(type : Int, refresh : Boolean, loadmore : Boolean) {
        if (loadmore)
            SearchService.searchByType(
                context!!,
                refresh,
                { items, nextCursor ->
                    cursor = nextCursor;
                    if (type == Search.USER.type) {
                        // A null or empty page stops further load more through
                        // finishLoadMoreWithNoMoreData. A page with rows is appended and the load
                        // finishes normally.
                        if (items == null || items.size <= 0 ) {
                            // 没有更多数据
                            pagerSRL.finishLoadMoreWithNoMoreData();
                        } else {
                            (adapter as AuthorFollowAdapter).appendAuthors(
                                items as ArrayList<AuthorInfo>
                            );
                            pagerSRL.finishLoadMore(true);
                        }
                    } else if (type == Search.PUBLISHED_ARTICLE.type) {
                        if (items == null || items.size <= 0) {
                            pagerSRL.finishLoadMoreWithNoMoreData();
                        } else {
                            (adapter as HomeArticleAdapter).appendData(items as ArrayList<ZansOrigin>)
                            pagerSRL.finishLoadMore(true);
                        }
                    } else if (type == Search.ZANMSG.type) {
                        if (items == null || items.size <= 0) {
                            pagerSRL.finishLoadMoreWithNoMoreData();
                        } else {
                            (adapter as ZanmsgNewAdapter).addItems(items as ArrayList<ZansOrigin>)
                            pagerSRL.finishLoadMore(true);
                        }
                    } else if (type == Search.VOTIGN_ARTICLE.type) {
                        if (items == null || items.size <= 0) {
                            pagerSRL.finishLoadMoreWithNoMoreData();
                        } else {
                            (adapter as HomeArticleAdapter).appendData(items as ArrayList<ZansOrigin>)
                            pagerSRL.finishLoadMore(true);
                        }
                    }
                    // This runs for every load-more success, for example (true, true) when the
                    // last page came back empty.
                    dataChangedListener?.invoke(true, (items == null || items.size == 0));
                },
                {
                    // The error is a pair of code and message. A non-empty message is shown as is.
                    // Otherwise handleErrorCode gets the code, and if it returns false a generic
                    // toast shows the code; for example, (500, "") leads to a toast containing
                    // 500.
                    dataChangedListener?.invoke(false, false);
                    pagerSRL.finishLoadMore(false);
                    if (it.second.isNotEmpty())
                        DialogUtils.showToast(
                            this.context,
                            it.second
                        )
                    else if (!DialogUtils.handleErrorCode(this.context, it.first))
                        Toast.makeText(this.context, "搜索失败：${it.first}", Toast.LENGTH_SHORT).show();
                },
                key, type, cursor)
        else
            SearchService.searchByType(
                context!!,
                refresh,
                { items, nextCursor ->
                    cursor = nextCursor;
                    // The refresh path replaces the whole list with the first page, without any
                    // empty check.
                    if (type == Search.USER.type)
                        (adapter as AuthorFollowAdapter).replaceAuthors(items as ArrayList<AuthorInfo>);
                    else if (type == Search.PUBLISHED_ARTICLE.type)
                        (adapter as HomeArticleAdapter).replaceData(items as ArrayList<ZansOrigin>);
                    else if (type == Search.ZANMSG.type)
                        (adapter as ZanmsgNewAdapter).replaceItems(items as ArrayList<ZansOrigin>);
                    else if (type == Search.VOTIGN_ARTICLE.type)
                        (adapter as HomeArticleAdapter).replaceData(items as ArrayList<ZansOrigin>);
                    // This ends the refresh animation whether or not a branch matched.
                    pagerSRL.finishRefresh(true);
                },
                {
                    pagerSRL.finishRefresh(false);
                    if (it.second.isNotEmpty())
                        DialogUtils.showToast(this.context, it.second);
                    else if (!DialogUtils.handleErrorCode(this.context, it.first))
                        Toast.makeText(this.context, "搜索失败：${it.first}", Toast.LENGTH_SHORT).show();
                },
                key, type);

    }

    /**
     * The follow button sends DELETE to /user/following/{id} when the user is already followed and
     * POST otherwise. On success it broadcasts the new state, so this list and other registered
     * lists update, and then clears that user's cache. When the fragment has been detached,
     * `context ?: return` ends the callback before the toast and the cache clear.
     */
    private fun bindAuthorActions(adapter: AuthorFollowAdapter) {
        adapter.onFollowClickListener { pos, isFollowing ->
            val userId = adapter.getItemId(pos);
            if (isFollowing)
                ApiClient.deleteJson(context, "/user/following/$userId", {
                    notifyAuthorInfoUpdated(userId, false);
                    DialogUtils.showToast(context ?: return@deleteJson, "取关成功");
                    UserRepository.clearUserCache(context!!, userId);
                }, {
                    if (!DialogUtils.handleErrorCode(this.context, it.first))
                        // When the server gives no message, a fallback text with the error code is
                        // shown.
                        Toast.makeText(this.context, it.second.ifEmpty { "取关失败：${it.first}" }, Toast.LENGTH_SHORT).show();
                })
            else
                ApiClient.postJson(context!!, "/user/following/$userId", mapOf(), {
                    notifyAuthorInfoUpdated(userId, true);
                    DialogUtils.showToast(context ?: return@postJson, "关注成功");
                    UserRepository.clearUserCache(context!!, userId);
                }, {
                    if (!DialogUtils.handleErrorCode(this.context, it.first))
                        Toast.makeText(this.context, it.second.ifEmpty { "关注失败：${it.first}" }, Toast.LENGTH_SHORT).show();
                });
        };
        // The clicked user's id is passed to AuthorActivity as "userId".
        adapter.setOnUserClickListener {
            val intent = Intent(context!!, AuthorActivity::class.java);
            intent.putExtra("userId", it);
            context!!.startActivity(intent);
        };
    };

    /**
     * Any earlier receiver is unregistered first, so at most one is active per instance. The list
     * type is captured when the receiver is registered and decides which adapter method applies
     * the change.
     */
    private fun registerAuthorReceiver(type: Int) {
        if (authorInfoReceiver != null)
            context?.unregisterReceiver(authorInfoReceiver);
        authorInfoReceiver = AuthorInfoBroadCast();
        authorInfoReceiver?.setListener { context, intent ->
            val userId = intent!!.getLongExtra("id", 0);
            val isFollow = intent.getBooleanExtra("isFollow", false);
            // An id of 0 is the default for a missing extra, and such broadcasts are ignored. A
            // missing "isFollow" reads as false.
            if (userId != 0L)
                if (type == Search.USER.type)
                    (adapter as AuthorFollowAdapter).updateFollowState(userId, isFollow)
                else if(type == Search.ZANMSG.type)
                    (adapter as ZanmsgNewAdapter).updateFollowing(userId, isFollow);
        };
        // This action string must match the one notifyAuthorInfoUpdated sends.
        context?.registerReceiver(authorInfoReceiver, IntentFilter("author_info_updated"));
    }

    /**
     * Wires every callback of the zanmsg adapter; each handler reads the row through the position
     * it receives.
     */
    private fun bindZanmsgActions(adapter: ZanmsgNewAdapter) {
        adapter.itemListener = itemListener@{ id, sourceType ->
            var intent : Intent
            // Only the ZANMSG and ARTICLE source types open a page. Any other source type returns
            // without starting anything.
            if (sourceType == ZanmsgRepostSource.ZANMSG.type) {
                intent = Intent(context, ZanmsgActivity::class.java);
            } else if (sourceType == ZanmsgRepostSource.ARTICLE.type) {
                intent = Intent(context, HomeBrowseDetailActivity::class.java);
            } else return@itemListener;
            intent.putExtra("id", id);
            // The detail page is started for a result with request code 0x3E3, which the comment
            // handler below also uses.
            startActivityForResult(intent, 0x3E3);
        };
        adapter.likeListener = likeListener@{ pos, isLike ->
            if (actionPending) return@likeListener;
            toggleLike(pos, isLike);
        };
        adapter.reArticleListener = {
            openOrigin(it!!);
        };
        adapter.commentListener = {
            val origin = adapter.getItem(it);
            if (origin.comments == "0") {
                commentItem(it);
            } else {
                val intent = Intent(context, ZanmsgActivity::class.java);
                intent.putExtra("id", origin.id);
                startActivityForResult(intent, 0x3E3);
            }
        };
        adapter.shareListener = {
            repostItem(it);
        };
        adapter.collectListener = { _, _, _, _ -> };
        adapter.collectListener = { pos, author, isCollected, offset ->
            showBubbleMenu(pos, author, isCollected, offset!!);
        };
        adapter.avatarListener = {
            val intent = Intent(context, AuthorActivity::class.java);
            intent.putExtra("userId", it);
            activity?.startActivity(intent);
        };
        // The image list, the tapped index and the snaps are passed to the shared image browser.
        adapter.imageListener = { images, index, snaps ->
            DialogUtils.showImageBrowse(context!!, childFragmentManager!!, images, index, snaps);
        };
    }

    /**
     * Published articles open HomeBrowseDetailActivity with the article id.
     */
    private fun bindArticleActions(adapter: HomeArticleAdapter) {
        adapter.setOnItemClickListener({
            val intent = Intent(context, HomeBrowseDetailActivity::class.java);
            intent.putExtra("id", it);
            activity?.startActivity(intent);
        });
    }

    /**
     * Voting articles open VoteDetailActivity, started from the context instead of the activity.
     */
    private fun bindVoteActions(adapter: HomeArticleAdapter) {
        adapter.setOnItemClickListener({
            val intent = Intent(context!!, VoteDetailActivity::class.java)
            intent.putExtra("id", it)
            context!!.startActivity(intent)
        });
    }

    /**
     * Sends PUT to /zanmsgs/{id}/collection. On success it clears the item's detail cache and this
     * search's cache before marking the row collected, so a reload cannot bring back the old
     * state.
     */
    private fun collectItem(position: Int) {
        val id = adapter.getItemId(position);
        ApiClient.putJson(context, "/zanmsgs/$id/collection", mapOf(), {
            ArticleRepository.clearBrowseDetail(context!!, id);
            SearchService.clearCache(context!!, getKey2());
            (adapter as ZanmsgNewAdapter).updateCollected(position, true);
            DialogUtils.showToast(context!!, "已收藏");
        }, {
            if (it.second.isNotEmpty())
                DialogUtils.showToast(context!!, it.second);
            else if (!DialogUtils.handleErrorCode(this.context, it.first))
                DialogUtils.showToast(context!!, "收藏失败：${it.first}");
        });
    }

    /**
     * The repost payload comes from the adapter. Its id is then overwritten with the adapter's
     * item id before RepostActivity starts with request code 0x3E1.
     */
    private fun repostItem(position: Int) {
        val item = (adapter as ZanmsgNewAdapter).buildRepost(position);
        item.id = adapter.getItemId(position);
        val intent = Intent(context, RepostActivity::class.java);
        intent.putExtra("payload", item);
        startActivityForResult(intent, 0x3E1);
    }

    /**
     * The dialog is titled with the post author's nickname and tagged "zanmsg_" plus the post id.
     * Empty text sends nothing. While the request runs a loading dialog is shown and dismissed on
     * either outcome.
     */
    private fun commentItem(position: Int) {
        val target = (adapter as ZanmsgNewAdapter).getItem(position);
        CommentDialog.showReposts(childFragmentManager, target.author.nickname, { text, withImg ->
            if (text.isEmpty()) return@showReposts;
            val loading = DialogUtils.showLoadingDialog(context!!, "正在评论");
            CommentDialog.sendComment(context!!, target.id, text, withImg, ZanmsgRepostSource.ZANMSG.type, {
                loading.dismiss();
                DialogUtils.showToast(context!!, "评论已发表");
                (adapter as ZanmsgNewAdapter).updateCommentCount(target.id, CommonUtils.addNumericOffset(target.comments));
            }, { e ->
                loading.dismiss();
                if (e.second.isNotEmpty())
                    DialogUtils.showToast(context!!, e.second);
                else if (!DialogUtils.handleErrorCode(context, e.first))
                    DialogUtils.showToast(context!!, "评论失败：${e.first}");
            })
        }, false, "zanmsg_${target.id}");
    }

    /**
     * The post id is read from the row at the given position when the request starts. On success
     * that position is removed and every ZanMsgRepository cache is cleared.
     */
    private fun deleteItem(position: Int) {
        val dialog = DialogUtils.showLoadingDialog(context!!, "正在删除");
        ApiClient.deleteJson(context, "/zanmsgs/${(adapter as ZanmsgNewAdapter).getItem(position).id}", {
            dialog.dismiss();
            (adapter as ZanmsgNewAdapter).removeItem(position);
            ZanMsgRepository.clearAllCaches(context!!);
            DialogUtils.showToast(context!!, "已删除");
        }, {
            dialog.dismiss();
            if (it.second.isNotEmpty())
                DialogUtils.showToast(context!!, it.second);
            else if (!DialogUtils.handleErrorCode(context, it.first))
                DialogUtils.showToast(context!!, "删除失败：${it.first}");
        })
    }

    private fun openOrigin(position: Int) {
        val item = (adapter as ZanmsgNewAdapter).getItem(position);
        // An id of 0 means there is no post, so nothing opens. If repost_overview is null,
        // sourceType is null and neither branch runs.
        if (item.id == 0L) return;
        // Jump to origin
        val sourceType = item.repost_overview?.source_type;
        if(sourceType == ZanmsgRepostSource.ZANMSG.type) {
            val intent = Intent(context, ZanmsgActivity::class.java);
            intent.putExtra("id", item.repost_overview?.id);
            activity?.startActivity(intent);
        } else if (sourceType == ZanmsgRepostSource.ARTICLE.type) {
            val intent = Intent(context, HomeBrowseDetailActivity::class.java);
            intent.putExtra("id", item.repost_overview?.id);
            activity?.startActivity(intent);
        }
    }

    /**
     * Sends DELETE to /zanmsgs/{id}/collection, clears this search's cache and marks the row
     * uncollected.
     */
    private fun uncollectItem(position: Int) {
        val id = adapter.getItemId(position);
        ApiClient.deleteJson(context, "/zanmsgs/$id/collection", {
            SearchService.clearCache(context!!, getKey2());
            (adapter as ZanmsgNewAdapter).updateCollected(position, false);
            DialogUtils.showToast(context!!, "已取消收藏");
        }, {
            if (it.second.isNotEmpty())
                DialogUtils.showToast(context!!, it.second);
            else if (!DialogUtils.handleErrorCode(this.context, it.first))
                DialogUtils.showToast(context!!, "取消收藏失败：${it.first}");
        });
    }

    /**
     * The menu depends on who wrote the post. The current user's own posts get collect and delete;
     * other posts get repost, collect, report and follow. The selection ids 0 to 4 map to the
     * branches of the callback below.
     */
    private fun showBubbleMenu(position: Int, author: AuthorInfo, isCollected: Boolean, offset: IntArray) {
        val tag = (adapter as ZanmsgNewAdapter).getItem(position);
        val menu: Array<BubbleMenu.Selection> = if (author.user_id == currentUserId) {
            arrayOf(
                BubbleMenu.Selection(1, if (isCollected) "取消收藏" else "收藏"),
                BubbleMenu.Selection(2, "删除")
            );
        } else {
            arrayOf(
                BubbleMenu.Selection(0, "转发"),
                BubbleMenu.Selection(1, if (isCollected) "取消收藏" else "收藏"),
                BubbleMenu.Selection(3, "举报"),
                BubbleMenu.Selection(4, if (author.following) "取消关注" else "关注")
            );
        }
        // The menu is placed 20dp, converted to pixels, to the right of the tapped view's x
        // offset, at the same y.
        BubbleMenu.show(childFragmentManager, menu, offset[0] + CommonUtils.dipToPixels(context!!, 20f), offset[1]) {
            when (it) {
                0 -> {
                    repostItem(position);
                }
                1 -> {
                    if(isCollected) uncollectItem(position);
                    else collectItem(position);
                }
                2 -> {
                    // The confirm callback's value is compared with true, so a null answer does
                    // not delete.
                    DialogUtils.showAlertDialog(context!!, "确定要删除吗", null, "确定", "取消", { yes ->
                        if (yes == true)
                            deleteItem(position);
                    });
                }
                3 -> {
                    val intent = Intent(context, ReportActivity::class.java);
                    // The report payload carries the first thumbnail, or an empty string when
                    // there are none, together with the total thumbnail count.
                    intent.putExtra("payload", ReportCreate(tag.id, ZanmsgRepostSource.ZANMSG.type, false, false, "", tag.content, if (tag.image_thumbs.isEmpty()) "" else tag.image_thumbs[0], tag.image_thumbs.size, tag.author.avatar, tag.created_at, tag.author.nickname));
                    startActivity(intent);
                }
                // The user id comes from the row's author, but the current follow state comes from
                // the author object passed to the menu.
                4 -> toggleFollow(tag.author.user_id, author.following);
            }
        }
    }

    /**
     * A liked row sends DELETE to /zanmsgs/{id}/like and an unliked row sends PUT. actionPending
     * is set before the request and cleared in every callback, so the lock always releases. Both
     * success paths clear the detail cache and this search's cache.
     */
    private fun toggleLike(position: Int, liked: Boolean) {
        val id = adapter.getItemId(position);
        val tag = (adapter as ZanmsgNewAdapter).getItem(position);
        actionPending = true;
        if (liked) {
            ApiClient.deleteJson(context, "/zanmsgs/$id/like", {
                ArticleRepository.clearBrowseDetail(context!!, id);
                SearchService.clearCache(context!!, getKey2());
                actionPending = false;
                (adapter as ZanmsgNewAdapter).updateLike(position, false);
                ZanMsgRepository.clearCommentCache(context!!, id);
            }, {
                actionPending = false;
                if (it.second.isNotEmpty())
                    DialogUtils.showToast(context!!, it.second);
                else if (!DialogUtils.handleErrorCode(this.context, it.first))
                    DialogUtils.showToast(context!!, it.first.toString());
            });
        } else {
            ApiClient.putJson(context, "/zanmsgs/$id/like", mapOf(), {
                ArticleRepository.clearBrowseDetail(context!!, id);
                SearchService.clearCache(context!!, getKey2());
                (adapter as ZanmsgNewAdapter).updateLike(position, true);
                actionPending = false;
            }, {
                actionPending = false;
                if (it.second.isNotEmpty())
                    DialogUtils.showToast(context!!, it.second);
                else if (!DialogUtils.handleErrorCode(this.context, it.first))
                    DialogUtils.showToast(context!!, it.first.toString());
            });
        }
    }

    /**
     * Matches the follow handler in bindAuthorActions, but errors show the server message first
     * and fall back to handleErrorCode.
     */
    private fun toggleFollow(userId: Long, following: Boolean) {
        if(following)
            ApiClient.deleteJson(context, "/user/following/$userId", {
                notifyAuthorInfoUpdated(userId, false);
                DialogUtils.showToast(context ?: return@deleteJson, "取关成功");
                UserRepository.clearUserCache(context!!, userId);
            }, {
                if (it.second.isNotEmpty())
                    DialogUtils.showToast(context ?: return@deleteJson, it.second);
                else if (!DialogUtils.handleErrorCode(this.context, it.first))
                    DialogUtils.showToast(context!!, "取关失败：${it.first}");
            });
        else
            ApiClient.postJson(context!!, "/user/following/$userId", mapOf(), {
                notifyAuthorInfoUpdated(userId, true);
                DialogUtils.showToast(context ?: return@postJson, "关注成功");
                UserRepository.clearUserCache(context!!, userId);
            }, {
                if (it.second.isNotEmpty())
                    DialogUtils.showToast(context ?: return@postJson, it.second);
                else if (!DialogUtils.handleErrorCode(this.context, it.first))
                    DialogUtils.showToast(context!!, "关注失败：${it.first}");
            })
    }

    /**
     * Used by the owning screen to learn about load-more results; see dataChangedListener for the
     * meaning of the two flags.
     */
    fun setDataChangedListener(listener: (Boolean, Boolean) -> Unit) {
        dataChangedListener = listener;
    }

    private fun bindViews(v: View) {
        pagerSRL = v.findViewById(R.id.smart_list_pager);
        listRV = v.findViewById(R.id.smart_list);
    }

    /**
     * With a null isFollow the extra is left out, and receivers then read false.
     */
    private fun notifyAuthorInfoUpdated(userId : Long, isFollow: Boolean?) {
        val intent = Intent("author_info_updated");
        intent.putExtra("id", userId);
        if (isFollow != null)
            intent.putExtra("isFollow", isFollow);
        activity?.sendBroadcast(intent);
    }

    /**
     * Pulling down replaces the list through loadData(true, false). Pulling up appends the next
     * page through loadData(true, true), which sends the saved cursor.
     */
    private fun setupRefresh() {
        with (pagerSRL) {
            setOnRefreshListener {
                loadData(true, false);
                finishRefresh();
                finishRefresh();
            };
            setOnLoadMoreListener {
                loadData(true, true);
            };
        };
    }

    /**
     * Unregisters the follow receiver when one was created, so no broadcasts reach this instance
     * after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy();
        if (authorInfoReceiver != null)
            activity?.unregisterReceiver(authorInfoReceiver);
    }
}
