/*
 * Shows a paged comment list for one target, which is either a zanmsg (sourceType -1, /zanmsgs/
 * endpoints, ZanMsgRepository) or an article (any other sourceType, /articles/ endpoints,
 * ArticleRepository). onCreateView reads the launch arguments, builds the list, and shows either
 * the list or a login button depending on whether a token is stored. updateTarget sets targetId
 * and sourceType and starts the first load, so it must run after the view exists, because the
 * loads need the context and the adapter. Listeners on the CommentAdapter drive replying, copying,
 * reporting, deleting, liking, opening authors and expanding replies. After each successful write
 * the code clears the matching repository caches and calls replyCallback.
 */
package com.brinonia.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.brinonia.app.R
import com.brinonia.app.adapter.CommentAdapter
import com.brinonia.app.api.ArticleRepository
import com.brinonia.app.api.UserRepository
import com.brinonia.app.api.ZanMsgRepository
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.components.BottomSelector
import com.brinonia.app.components.BubbleMenu
import com.brinonia.app.components.CommentDialog
import com.brinonia.app.models.BrowseDetail
import com.brinonia.app.models.ReportCreate
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.models.ZansOrigin
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.author.AuthorActivity
import com.brinonia.app.pages.common.ReportActivity
import com.brinonia.app.pages.home.HomeBrowseDetailActivity
import com.brinonia.app.pages.zanmsg.ZanmsgActivity
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore

/**
 * 评论列表分页
 */
class CommentListFragment : BaseFragment2() {
    /**
     * Id of the zanmsg or article used in every request path. It stays 0 until updateTarget
     * receives a nonzero id. Passing 0 to updateTarget keeps the previous value.
     */
    private var targetId: Long = 0
    /**
     * Filled in asynchronously by UserRepository.fetchUserId only when a token exists, and stays 0
     * otherwise. It decides whether a long-press offers delete or report, and whether tapping a
     * user opens AuthorActivity.
     */
    private var currentUserId: Long = 0
    /**
     * Busy flag for like toggles. The like listener sets it, and the ok or no callback of the like
     * or unlike request clears it. Taps that arrive while it is true are dropped.
     */
    private var loading = false
    /**
     * Called with true after a reply or delete succeeds, and after a RESULT_OK result for request
     * 994. The safe call means nothing happens while it is null.
     */
    private var replyCallback: ((Boolean) -> Unit)? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: CommentAdapter
    private lateinit var loginButton: Button
    /**
     * Set through setOnLoadCallback. It is called only by load-more requests, with false when the
     * returned page is empty, so the caller can stop paging.
     */
    private var loadCallback: ((Boolean) -> Unit)? = null
    /**
     * Sort values are sent as orderType: latest is 0 and hottest is 2. The sort menu uses keys 0
     * and 1 and maps them onto these values.
     */
    var latestSort = 0                                 // 最新
    val hotSort = 2                                    // 最热
    var sortOrder = latestSort
    /**
     * Parsed from the "data" argument when sourceType is -1. Its repost_overview, when present,
     * supplies the report type.
     */
    private var origin = ZansOrigin()        // 瞬间
    /**
     * Parsed from the "data" argument when sourceType is anything other than -1.
     */
    private var browseDetail = BrowseDetail()
    /**
     * -1 selects the zanmsg branch in every method, and any other value selects the article
     * branch. It changes only through updateTarget.
     */
    private var sourceType = -1
    // 初始化视图
    private fun initViews(view: View) {
        // The adapter starts with an empty list. Comments arrive later through setComments or
        // addComments.
        recyclerView = view.findViewById<View>(R.id.comment_list_pager) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = CommentAdapter(ArrayList())
        recyclerView.adapter = adapter
        loginButton = view.findViewById<View>(R.id.comment_list_no_login) as Button
        // 设置列表不要嵌套优化
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
    }
    /**
     * Only sets up the UI. No comments are requested here; the first load comes from updateTarget.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.common_list, parent, false)
        // The user id is fetched only when a non-empty token is stored, so logged-out users keep
        // currentUserId at 0.
        val token = PrefsStore.getString(context!!, "token")
        if (token.length > 0) {
            UserRepository.fetchUserId(context!!) { id -> currentUserId = id }
        }
        // 瞬间或文章详情
        if (sourceType == -1) {
            // sourceType is still -1 here unless updateTarget was called with a type before the
            // view was created. In that case the same "data" argument is read as a BrowseDetail
            // instead. A missing argument falls back to an empty default object.
            origin = arguments?.getParcelable<ZansOrigin>("data") ?: ZansOrigin()
        } else {
            browseDetail = arguments?.getParcelable<BrowseDetail>("data") ?: BrowseDetail()
        }
        initViews(view)
        // Logged-out users see only the login button in place of the list.
        if (PrefsStore.getString(context, "token").length > 0) {
            recyclerView.visibility = View.VISIBLE
            loginButton.visibility = View.GONE
        } else {
            recyclerView.visibility = View.GONE
            loginButton.visibility = View.VISIBLE
        }
        // 设置监听器
        setupAdapterListeners()
        markViewCreated()
        return view
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are not RESULT_OK, and any request code other than 994, are ignored.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            994 -> {
                // Notifies the owner first, then reloads the comments with refresh set to true.
                replyCallback?.invoke(true)
                loadComments(true)
            }
        }
    }
    /**
     * Wires every adapter callback. It must run after initViews, because the adapter and
     * loginButton are lateinit.
     */
    private fun setupAdapterListeners() {
        // 评论 / 回复操作
        adapter.setReplyLongClickListener { outerPosition, innerPosition ->
            val outerItem = adapter.getComment(outerPosition)
            // A null innerPosition means a top-level comment was long-pressed. Otherwise it
            // indexes into that comment's reply_overview.
            val innerItem = if (innerPosition != null) {
                outerItem.reply_overview[innerPosition]
            } else {
                null
            }
            // The pressed reply's author takes priority over the parent comment's author.
            val currAuthor = innerItem?.user ?: outerItem.user
            // Selection keys map to actions: 0 reply, 1 copy, 2 report and 3 delete. Delete is
            // offered only for your own items and report only for other people's.
            val selectionsCurr = if (currAuthor.user_id == currentUserId){
                arrayOf(
                    BottomSelector.Selection(0, "回复"),
                    BottomSelector.Selection(1, "复制"),
                    BottomSelector.Selection(3, "删除")
                )
            } else {
                arrayOf(
                    BottomSelector.Selection(0, "回复"),
                    BottomSelector.Selection(1, "复制"),
                    BottomSelector.Selection(2, "举报")
                )
            }
            BottomSelector.show(childFragmentManager, selectionsCurr)
            { which ->
                when (which) {
                    0 -> {
                        // For zanmsgs the dialog title is the pressed item's author, while
                        // articles always use the parent comment's author. The reply is always
                        // posted under outerItem.id. The reply's id is passed only when a reply
                        // was pressed, so for example pressing reply 57 under comment 12 gives
                        // sendReply(12, text, 57) and the key string zanmsg_comment_57.
                        if (sourceType == -1) {
                            val title = innerItem?.user?.nickname ?: outerItem.user.nickname
                            CommentDialog.showComments(
                                childFragmentManager,
                                title,
                                { content -> sendReply(outerItem.id, content, innerItem?.id) },
                                true,
                                "zanmsg_comment_${innerItem?.id ?: outerItem.id}"
                            )
                        } else {
                            val title = outerItem.user.nickname
                            CommentDialog.showComments(
                                childFragmentManager,
                                title,
                                { content -> sendReply(outerItem.id, content, innerItem?.id) },
                                true,
                                "browse_comment_${innerItem?.id ?: outerItem.id}"
                            )
                        }
                    }
                    1 -> {
                        // Copies the reply text when a reply was pressed, otherwise the comment
                        // text.
                        val text = innerItem?.content ?: outerItem.content
                        CommonUtils.copyToClipboard(context!!, text)
                        DialogUtils.showToast(context!!, "已复制内容")
                    }
                    2 -> { // 举报
                        // Reports the pressed reply or comment. is_comment and is_reply are
                        // opposite flags derived from whether innerPosition is null.
                        val target = innerItem ?: outerItem
                        val intent = Intent(context!!, ReportActivity::class.java)
                            intent.putExtra("payload", ReportCreate(
                                id = target.id,
                                type = if (sourceType == -1 && origin.repost_overview != null) {
                                    origin.repost_overview!!.source_type
                                } else if (sourceType == -1) {
                                    ZanmsgRepostSource.ZANMSG.type
                                } else {
                                    ZanmsgRepostSource.ARTICLE.type
                                },
                                is_comment = innerPosition == null,
                                is_reply = innerPosition != null,
                                title = "",
                                content = target.content,
                                image = "",
                                image_count = 0,
                                avatar = target.user.avatar,
                                created_at = target.created_at,
                                name = target.user.nickname
                            ))
                        startActivity(intent)
                    }
                    3 -> {
                        // Deletion happens only if isOK is exactly true, so a false or null answer
                        // cancels it.
                        DialogUtils.showAlertDialog(
                            context!!,
                            "确定要删除吗",
                            null,
                            "确定",
                            "取消"
                        ) { isOK ->
                            if (isOK != true) return@showAlertDialog
                            deleteComment(outerPosition, innerPosition)
                        }
                    }
                }
            }
        }
        // 点击评论回复
        adapter.setItemClickListener { title, parentId, commentId ->
            if (sourceType == -1) {
                // Tapping a comment replies under parentId. The commentId the adapter supplies
                // becomes to_comment_id in sendReply when it is positive.
                CommentDialog.showComments(
                    childFragmentManager,
                    title,
                    { content -> sendReply(parentId, content, commentId) },
                    true,
                    "zanmsg_comment_${parentId}"
                )
            } else {
                CommentDialog.showComments(
                    childFragmentManager,
                    title,
                    { content -> sendReply(parentId, content, commentId) },
                    true,
                    "browse_comment_${parentId}"
                )
            }
        }
        // 喜欢
        adapter.setLikeClickListener { position, isLike ->
            if (loading) return@setLikeClickListener
            // The flag is set before the request so that a second tap cannot start an overlapping
            // request.
            loading = true
            // isLike is the item's current state, so true sends an unlike and false sends a like.
            if (isLike) {
                unlikeComment(position)
            } else {
                likeComment(position)
            }
        }
        // 查看用户
        adapter.setUserClickListener { userId ->
            if (userId != currentUserId) {
                val intent = Intent(context!!, AuthorActivity::class.java)
                intent.putExtra("userId", userId)
                startActivity(intent)
            }
        }
        // 展开回复
        adapter.setMoreRepliesClickListener { position ->
            loadReplies(position, false)
        }
        loginButton.setOnClickListener {
            val intent = Intent(context!!, AuthActivity::class.java)
            // Opens the login screen with CLEAR_TOP, so an existing AuthActivity instance in the
            // task is reused and the activities above it are cleared.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }
    // 点赞评论
    private fun likeComment(targetPosition: Int) {
        // The UI updates before the request is sent. The no callback reverts it, so a failed
        // request leaves the heart as it was.
        adapter.updateLike(targetPosition, true)
        val ctx = context!!
        if (sourceType == -1) {
            // The comment id comes from adapter.getItemId at the captured position, for example
            // /zanmsgs/5/comments/12/like. PUT marks the like.
            val url = "/zanmsgs/$targetId/comments/" + adapter.getItemId(targetPosition) + "/like"
            // On success the target's cached comments are cleared, so the next load reflects the
            // new like.
            ApiClient.putJson(
                ctx,
                url,
                emptyMap<String, Any>(),
                ok = { raw: String ->
                    loading = false
                    ZanMsgRepository.clearCommentCache(context!!, targetId)
                },
                no = { result: Pair<Int?, String> ->
                    adapter.updateLike(targetPosition, false)
                    loading = false
                }
            )
        } else {
            val url = "/articles/$targetId/comments/" + adapter.getItemId(targetPosition) + "/like"
            ApiClient.putJson(
                ctx,
                url,
                emptyMap<String, Any>(),
                ok = { raw: String ->
                    loading = false
                    ArticleRepository.clearArticleComment(context!!, targetId)
                },
                no = { result: Pair<Int?, String> ->
                    adapter.updateLike(targetPosition, false)
                    loading = false
                }
            )
        }
    }

    // 取消点赞
    private fun unlikeComment(targetPosition: Int) {
        // Mirror of likeComment. The same URL is sent with DELETE, and the no callback restores
        // the liked state.
        adapter.updateLike(targetPosition, false)
        val ctx = context!!
        if (sourceType == -1) {
            val url = "/zanmsgs/$targetId/comments/" + adapter.getItemId(targetPosition) + "/like"
            ApiClient.deleteJson(
                ctx,
                url,
                ok = { raw: String ->
                    loading = false
                    ZanMsgRepository.clearCommentCache(context!!, targetId)
                },
                no = { result: Pair<Int?, String> ->
                    adapter.updateLike(targetPosition, true)
                    loading = false
                }
            )
        } else {
            val url = "/articles/$targetId/comments/" + adapter.getItemId(targetPosition) + "/like"
            ApiClient.deleteJson(
                ctx,
                url,
                ok = { raw: String ->
                    loading = false
                    ArticleRepository.clearArticleComment(context!!, targetId)
                },
                no = { result: Pair<Int?, String> ->
                    adapter.updateLike(targetPosition, true)
                    loading = false
                }
            )
        }
    }

    // 回复列表
    private fun loadReplies(outerIndex: Int = 0, isLoadMore: Boolean = false) {
        // offset is the number of replies already shown. For example, with 3 replies in
        // reply_overview the request asks for replies starting after those 3. The only caller
        // passes isLoadMore as false, so forceNetwork and refresh are false there.
        val target = adapter.getComment(outerIndex)
        val ctx = context!!
        if (sourceType == -1) {
            ZanMsgRepository.loadReplies(
                ctx,
                originId = targetId,
                commentId = target.id,
                forceNetwork = isLoadMore,
                onSuccess = { replies -> adapter.addReplies(outerIndex, replies) },
                onError = { result: Pair<Int?, String> ->
                    if (result.second.isNotEmpty()) {
                        DialogUtils.showToast(context!!, result.second)
                    } else {
                        if (DialogUtils.handleErrorCode(context!!, result.first)) return@loadReplies
                        DialogUtils.showToast(context!!, "获取失败：${result.first}")
                    }
                },
                offset = target.reply_overview.size,
                orderType = sortOrder
            )
            // Requires the host activity to be a ZanmsgActivity, because the cast is unchecked.
            val select = activity as ZanmsgActivity
            select.resetNoMoreData()
        } else {
            // The article API receives the shown reply count as maxId, not as offset.
            ArticleRepository.loadCommentReplies(
                ctx,
                articleId = targetId,
                commentId = target.id,
                refresh = isLoadMore,
                ok = { replies -> adapter.addReplies(outerIndex, replies) },
                no = { result: Pair<Int?, String> ->
                    if (result.second.isNotEmpty()) {
                        DialogUtils.showToast(context!!, result.second)
                    } else {
                        if (DialogUtils.handleErrorCode(context!!, result.first)) return@loadCommentReplies
                        DialogUtils.showToast(context!!, "获取失败：${result.first}")
                    }
                },
                maxId = target.reply_overview.size,
                orderType = sortOrder
            )
            // Requires the host activity to be a HomeBrowseDetailActivity in the article branch.
            val select = activity as HomeBrowseDetailActivity
            select.resetNoMoreData()
        }
    }

    // 刷新评论
    fun loadComments(isRefresh: Boolean, isLoadMore: Boolean = false) {
        // isRefresh is passed as forceNetwork or refresh. isLoadMore chooses between appending a
        // page with addComments and replacing the list with setComments. Only the append path
        // reports to loadCallback.
        val ctx = context!!
        if (sourceType == -1) {
            if (isLoadMore) {
                // The page offset is itemCount - 1, so an adapter holding 11 items requests offset
                // 10.
                ZanMsgRepository.loadComments(
                    ctx,
                    originId = targetId,
                    forceNetwork = isRefresh,
                    onSuccess = { comments ->
                        adapter.addComments(comments)
                        loadCallback?.invoke(comments.isNotEmpty())
                    },
                    onError = { result: Pair<Int?, String> ->
                        if (result.second.isNotEmpty()) {
                            DialogUtils.showToast(context!!, result.second)
                        } else {
                            // Error rule: a non-empty message is shown as-is. Otherwise
                            // handleErrorCode gets the code, and if it returns true nothing more
                            // is shown. If not, a toast shows the code, for example "获取失败：500", or
                            // "获取失败：null" when the code is null.
                            if (DialogUtils.handleErrorCode(context!!, result.first)) return@loadComments
                            DialogUtils.showToast(context!!, "获取失败：${result.first}")
                        }
                    },
                    offset = adapter.itemCount - 1,
                    orderType = sortOrder
                )
            } else {
                ZanMsgRepository.loadComments(
                    ctx,
                    originId = targetId,
                    forceNetwork = isRefresh,
                    onSuccess = { comments -> adapter.setComments(comments) },
                    onError = { result: Pair<Int?, String> ->
                        if (result.second.isNotEmpty()) {
                            DialogUtils.showToast(context!!, result.second)
                        } else {
                            if (DialogUtils.handleErrorCode(context!!, result.first)) return@loadComments
                            DialogUtils.showToast(context!!, "获取失败：${result.first}")
                        }
                    },
                    orderType = sortOrder
                )
            }
        } else {
            if (isLoadMore) {
                // Same split as the zanmsg branch, using the ArticleRepository parameter names ok
                // and no.
                ArticleRepository.loadArticleComments(
                    ctx,
                    articleId = targetId,
                    refresh = isRefresh,
                    ok = { comments ->
                        adapter.addComments(comments)
                        loadCallback?.invoke(comments.isNotEmpty())
                    },
                    no = { result: Pair<Int?, String> ->
                        if (result.second.isNotEmpty()) {
                            DialogUtils.showToast(context!!, result.second)
                        } else {
                            if (DialogUtils.handleErrorCode(context!!, result.first)) return@loadArticleComments
                            DialogUtils.showToast(context!!, "获取失败：${result.first}")
                        }
                    },
                    offset = adapter.itemCount - 1,
                    orderType = sortOrder
                )
            } else {
                ArticleRepository.loadArticleComments(
                    ctx,
                    articleId = targetId,
                    refresh = isRefresh,
                    ok = { comments -> adapter.setComments(comments) },
                    no = { result: Pair<Int?, String> ->
                        if (result.second.isNotEmpty()) {
                            DialogUtils.showToast(context!!, result.second)
                        } else {
                            if (DialogUtils.handleErrorCode(context!!, result.first)) return@loadArticleComments
                            DialogUtils.showToast(context!!, "获取失败：${result.first}")
                        }
                    },
                    orderType = sortOrder
                )
            }
        }
    }

    // 删除操作
    private fun deleteComment(outerPosition: Int, innerPosition: Int?) {
        // The loading dialog is shown before the request and dismissed in both callbacks. The
        // positions are reused after the request returns to remove the item from the adapter.
        val ctx = context!!
        val loadingDialog = DialogUtils.showLoadingDialog(ctx, "正在删除")
        val outerItem = adapter.getComment(outerPosition)
        val innerItem = if (innerPosition != null) {
            outerItem.reply_overview[innerPosition]
        } else {
            null
        }
        if (sourceType == -1) {
            // A reply is deleted via its own path under the parent. For example, outer 12 with
            // reply 57 on target 5 gives /zanmsgs/5/comments/12/replies/57, and without a reply it
            // gives /zanmsgs/5/comments/12.
            val url = "/zanmsgs/$targetId/comments/${outerItem.id}" +
                    if (innerPosition != null) "/replies/${innerItem?.id}" else ""
            // On success the item is removed locally, the detail and comment caches are cleared,
            // and the owner is notified.
            ApiClient.deleteJson(
                context!!,
                url,
                ok = { raw: String ->
                    loadingDialog.dismiss()
                    adapter.removeCommentOrReply(outerPosition, innerPosition)
                    ZanMsgRepository.clearDetailCache(context!!, targetId)
                    ZanMsgRepository.clearCommentCache(context!!, targetId)
                    DialogUtils.showToast(context!!, "已删除")
                    replyCallback?.invoke(true)
                },
                no = { result: Pair<Int?, String> ->
                    loadingDialog.dismiss()
                    if (result.second.isNotEmpty()) {
                        // Once the server message is shown, the code path that handles the error
                        // code is skipped.
                        DialogUtils.showToast(context!!, result.second)
                        return@deleteJson
                    }
                    if (DialogUtils.handleErrorCode(context!!, result.first)) return@deleteJson
                    DialogUtils.showToast(context!!, "删除失败：${result.first}")
                }
            )
        } else {
            // Article version of the same URL, for example /articles/5/comments/12/replies/57.
            // Success clears the browse-detail and comment caches.
            val url = "/articles/${targetId}/comments/${outerItem.id}" + if (innerPosition != null) "/replies/${innerItem?.id}" else ""
            ApiClient.deleteJson(
                context!!,
                url,
                ok = { raw: String ->
                    loadingDialog.dismiss()
                    adapter.removeCommentOrReply(outerPosition, innerPosition)
                    ArticleRepository.clearBrowseDetail(context!!, targetId)
                    ArticleRepository.clearArticleComment(context!!, targetId)
                    DialogUtils.showToast(context!!, "已删除")
                    replyCallback?.invoke(true)
                },
                no = { result: Pair<Int?, String> ->
                    loadingDialog.dismiss()
                    if (result.second.isNotEmpty()) {
                        DialogUtils.showToast(context!!, result.second)
                        return@deleteJson
                    }
                    if (DialogUtils.handleErrorCode(context!!, result.first)) return@deleteJson
                    DialogUtils.showToast(context!!, "删除失败：${result.first}")
                }
            )
        }
    }

    // 回复
    private fun sendReply(commentId: Long, text: String, replyCommentId: Long?) {
        // Empty text returns before any dialog or request is created.
        if (text.isEmpty()) return
        val ctx = context!!
        val loadingDialog = DialogUtils.showLoadingDialog(ctx, "正在回复")
        if (sourceType == -1) {
            // On success the full list is reloaded with refresh set to true, and the cached
            // replies for this comment are cleared.
            ApiClient.postJson(
                context!!,
                "/zanmsgs/$targetId/comments/$commentId/replies",
                if (replyCommentId != null && replyCommentId > 0L) {
                    mapOf("comment" to text, "to_comment_id" to replyCommentId)
                } else {
                    mapOf("comment" to text)
                },
                ok = { raw: String ->
                    loadingDialog.dismiss()
                    DialogUtils.showToast(context!!, "已回复")
                    loadComments(true)
                    ZanMsgRepository.clearReplyCache(context!!, targetId, commentId)
                    replyCallback?.invoke(true)
                },
                no = { result: Pair<Int?, String> ->
                    loadingDialog.dismiss()
                    if (result.second.isNotEmpty()) {
                        DialogUtils.showToast(context!!, result.second)
                    } else {
                        if (DialogUtils.handleErrorCode(context!!, result.first)) return@postJson
                        DialogUtils.showToast(context!!, "回复失败：${result.first}")
                    }
                }
            )
        } else {
            // The article endpoint takes the article id as a query parameter. Unlike the zanmsg
            // branch, a successful reply clears no repository cache before the reload.
            ApiClient.postJson(
                context!!,
                "/articles/comments/$commentId/replies?article_id=$targetId",
                if (replyCommentId != null && replyCommentId > 0L) {
                    mapOf("comment" to text, "to_comment_id" to replyCommentId)
                } else {
                    mapOf("comment" to text)
                },
                ok = { raw: String ->
                    loadingDialog.dismiss()
                    DialogUtils.showToast(context!!, "已回复")
                    loadComments(true)
                    replyCallback?.invoke(true)
                },
                no = { result: Pair<Int?, String> ->
                    loadingDialog.dismiss()
                    if (result.second.isNotEmpty()) {
                        DialogUtils.showToast(context!!, result.second)
                    } else {
                        if (DialogUtils.handleErrorCode(context!!, result.first)) return@postJson
                        DialogUtils.showToast(context!!, "回复失败：${result.first}")
                    }
                }
            )
        }
    }

    // 排序选择/点击按钮
    fun showSortMenu(locationOnScreen: IntArray, callback: (Int) -> Unit) {
        // locationOnScreen must hold at least x and y, and the menu is shown at that point. The
        // active sort is highlighted with colorAccent.
        val x = locationOnScreen[0]
        val y = locationOnScreen[1]
        val selections = arrayOf(
            BubbleMenu.Selection(
                key = 0,
                value = "最新",
                color = if (sortOrder == latestSort) R.color.colorAccent else R.color.colorWhite
            ),
            BubbleMenu.Selection(
                key = 1,
                value = "最热",
                color = if (sortOrder == hotSort) R.color.colorAccent else R.color.colorWhite
            )
        )

        BubbleMenu.show(
            childFragmentManager,
            selections,
            x,
            y
        ) { which ->
            when (which) {
                0 -> {
                    sortOrder = latestSort
                    // Calling updateTarget with the same id and no type keeps the current target
                    // and source type. It reloads with the new sortOrder only when a token is
                    // stored.
                    updateTarget(targetId)
                    callback(latestSort)
                }
                // Menu key 1 maps to hotSort (2), which is also the value passed to the callback.
                1 -> {
                    sortOrder = hotSort
                    updateTarget(targetId)
                    callback(hotSort)
                }
            }
        }
    }

    // 设置内容
    fun updateTarget(articleId: Long = 0L, type: Int = -1) {
        // A 0 id and a -1 type both mean "keep the current value", so once a type is set it cannot
        // be reset to -1 through this method. For example, updateTarget(88, 1) followed by
        // updateTarget() reloads article 88.
        targetId = if (articleId != 0L) articleId else targetId
        sourceType = if (type != -1) type else sourceType
        val token = PrefsStore.getString(context, "token")
        // Without a stored token nothing loads, which matches the login button shown in place of
        // the list.
        if (token.length > 0) {
            loadComments(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // 回调
    fun setOnLoadCallback(listener: ((Boolean) -> Unit)?) {
        // Passing null removes the listener, and later load-more pages then report to no one.
        loadCallback = listener
    }
}
