/*
 * Fetches a zan message's detail, its comment pages and the replies under one comment from the
 * API, with a CacheStore entry in front of each first result. Each load method reads the cache
 * unless forceNetwork is set or a later page is asked for. Otherwise it calls ApiClient.getJson,
 * stores the raw body under the same key it reads, and reports through onSuccess or onError. The
 * clear methods drop those keys so the next load goes to the network.
 */
package com.brinonia.app.api

import android.content.Context
import com.brinonia.app.models.Comment
import com.brinonia.app.models.ZansOrigin
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CacheStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ZanMsgRepository {

    /**
     * One Gson instance is used for every parse here and is handed out by getGson.
     */
    private val gson = Gson()

    /**
     * Subclassing TypeToken keeps the generic ArrayList<Comment> type at runtime, so Gson builds
     * Comment elements rather than maps; the tokens below describe the same type.
     */
    private class CommentListTypeToken :
        TypeToken<ArrayList<Comment>>()

    private class ReplyListTypeToken :
        TypeToken<ArrayList<Comment>>()

    private class ReplyListRefreshToken :
        TypeToken<ArrayList<Comment>>()

    private class CommentListTypeToken2 :
        TypeToken<ArrayList<Comment>>()

    fun loadDetail(
        context: Context, id: Long, forceNetwork: Boolean,
        onSuccess: (ZansOrigin?) -> Unit,
        onError: (Pair<Int?, String>) -> Unit
    ) {
        val cache = CacheStore.getInstance(context)
        if (!forceNetwork) {
            val cached = cache.get("zanmsg_detail_$id")
            // A missing or unreadable cache entry yields null here, so the method falls through to
            // the network instead of failing.
            val entity = runCatching {
                gson.fromJson(cached, ZansOrigin::class.java)
            }.getOrNull()
            // On a cache hit the method returns early and makes no request.
            if (entity != null) { onSuccess(entity); return }
        }
        ApiClient.getJson(
            context = context, url = "/zanmsgs/$id",
            ok = { body ->
                val entity = runCatching { gson.fromJson(body, ZansOrigin::class.java) }.getOrNull()
                if (entity != null) {
                    // Only a body that parsed is cached, with lifetime value 300 against 180 for
                    // the lists; if parsing failed, onSuccess still runs with null.
                    cache.put("zanmsg_detail_$id", body, 300)
                }
                onSuccess(entity)
            },
            no = { err -> onError(err) }
        )
    }

    fun loadComments(
        context: Context, originId: Long, forceNetwork: Boolean,
        onSuccess: (ArrayList<Comment>) -> Unit,
        onError: (Pair<Int?, String>) -> Unit,
        offset: Int = 0, orderType: Int = 0
    ) {
        val cache = CacheStore.getInstance(context)
        // Only the first page (offset 0) is read from or written to the cache, so later pages
        // always hit the network.
        if (!forceNetwork && offset == 0) {
            val cached = cache.get("zanmsg_comment_$originId")
            val list = runCatching {
                gson.fromJson<ArrayList<Comment>>(cached, CommentListTypeToken2().type)
            }.getOrNull()
            if (list != null) { onSuccess(list); return }
        }
        // For example, offset 30 and orderType 1 give "?count=15&order_type=1&offset=30", while
        // offset 0 leaves out the offset part.
        val queryParams = "?count=15&order_type=$orderType" + if (offset > 0) "&offset=$offset" else ""
        // If the body can't be parsed, onError gets Pair(99998, "") and the lambda returns before
        // caching or onSuccess; a null parse result becomes an empty list.
        ApiClient.getJson(
            context = context, url = "/zanmsgs/$originId/comments$queryParams",
            ok = { body ->
                val parsed = runCatching { gson.fromJson<ArrayList<Comment>>(body, CommentListTypeToken().type) }
                    .getOrElse { onError(Pair(99998, "")); return@getJson }
                if (offset == 0) {
                    cache.put("zanmsg_comment_$originId", body, 180)
                }
                onSuccess(parsed ?: arrayListOf())
            },
            no = { err -> onError(err) }
        )
    }

    fun loadReplies(
        context: Context, originId: Long, commentId: Long, forceNetwork: Boolean,
        onSuccess: (ArrayList<Comment>) -> Unit,
        onError: (Pair<Int?, String>) -> Unit,
        offset: Int = 0, orderType: Int = 0
    ) {
        val cache = CacheStore.getInstance(context)
        // Replies use the cache only for the first page in order type 0, and the same condition
        // guards the write below, so other orders never read or replace the cached list.
        if (!forceNetwork && offset == 0 && orderType == 0) {
            val cached = cache.get("zanmsg_comment_${originId}_reply_$commentId")
            val list = runCatching {
                gson.fromJson<ArrayList<Comment>>(cached, ReplyListRefreshToken().type)
            }.getOrNull()
            if (list != null) { onSuccess(list); return }
        }
        val queryParams = "?count=15&order_type=$orderType" + if (offset > 0) "&offset=$offset" else ""
        ApiClient.getJson(
            context = context, url = "/zanmsgs/$originId/comments/$commentId/replies$queryParams",
            ok = { body ->
                val parsed = runCatching { gson.fromJson<ArrayList<Comment>>(body, ReplyListTypeToken().type) }
                    .getOrElse { onError(Pair(99998, "")); return@getJson }
                if (offset == 0 && orderType == 0) {
                    cache.put("zanmsg_comment_${originId}_reply_$commentId", body, 180)
                }
                onSuccess(parsed ?: arrayListOf())
            },
            no = { err -> onError(err) }
        )
    }

    fun clearAllCaches(context: Context) {
        val cache = CacheStore.getInstance(context)
        cache.remove("zanmsg_all")
        cache.remove("zanmsg_mutual")
    }

    /**
     * Removes the key loadDetail reads, so its next call without forceNetwork goes to the network;
     * the two methods below do the same for the comment and reply keys.
     */
    fun clearDetailCache(context: Context, id: Long) {
        val cache = CacheStore.getInstance(context)
        cache.remove("zanmsg_detail_$id")
    }

    fun clearCommentCache(context: Context, id: Long) {
        val cache = CacheStore.getInstance(context)
        cache.remove("zanmsg_comment_$id")
    }

    fun clearReplyCache(context: Context, originId: Long, commentId: Long) {
        val cache = CacheStore.getInstance(context)
        cache.remove("zanmsg_comment_${originId}_reply_$commentId")
    }

    /**
     * Exposes the shared instance so callers parse with the same Gson.
     */
    fun getGson(): Gson = gson
}
