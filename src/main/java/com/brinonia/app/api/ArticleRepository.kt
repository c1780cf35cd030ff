/*
 * Wraps ApiClient GET requests for article data with a CacheStore layer whose keys are strings
 * such as "browse_detail_<id>". Most loaders follow one pattern. Unless refresh is set, they parse
 * the cached JSON with Gson and pass it to ok. Otherwise they fetch, parse, store the raw JSON
 * with a lifetime value (300 for most entries) and then call ok. Failures reach the caller through
 * no as a Pair of an optional code and a message; 99999 and 99998 are the codes used here for
 * local parse failures. The clear methods remove entries by the same key strings the loaders
 * build, so the two sets of strings must stay in sync.
 */
package com.brinonia.app.api

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.brinonia.app.models.ArticleCategory
import com.brinonia.app.models.BrowseDetail
import com.brinonia.app.models.Comment
import com.brinonia.app.models.UserDraftItem
import com.brinonia.app.models.VoteDetail
import com.brinonia.app.models.Zans
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CacheStore
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.PrefsStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ArticleRepository {
    /**
     * Shared Gson used by most loaders. The zan and board lists are parsed with
     * ZanMsgRepository.getGson() instead.
     */
    val gson = Gson()

    /**
     * Each TypeToken subclass keeps the full generic type, such as ArrayList<Zans>, so that .type
     * can tell Gson the element class. Erasure would drop it from a plain class literal.
     */
    private class ZansTypeToken : TypeToken<ArrayList<Zans>>()
    private class ZansParseType : TypeToken<ArrayList<Zans>>()
    private class FollowingBoardsTypeToken : TypeToken<ArrayList<ArticleCategory>>()
    private class CategoryListTypeToken : TypeToken<ArrayList<ArticleCategory>>()
    private class HomeCommentsTypeToken : TypeToken<ArrayList<Comment>>()
    private class ReplyCommentsTypeToken : TypeToken<ArrayList<Comment>>()
    private class ReplyCommentsParseType : TypeToken<ArrayList<Comment>>()
    private class HomeCommentsListType : TypeToken<ArrayList<Comment>>()
    private class CategoryListType : TypeToken<ArrayList<ArticleCategory>>()
    private class FollowingBoardsType : TypeToken<ArrayList<ArticleCategory>>()

    /**
     * Always goes to the network; refresh is only forwarded as a query flag. The URL adds max_id
     * only when maxId is zero or more. For example, refresh=true and maxId=42 give
     * "/zans?refresh=true&max_id=42", while the default -1 gives "/zans?refresh=true".
     */
    fun loadZans(context: Context, refresh: Boolean, ok: (ArrayList<Zans>) -> Unit, no: (Pair<Int?, String>) -> Unit, maxId: Long = -1) {
        val cache = CacheStore.getInstance(context)
        val key = "zans_list"
        val rawCache = cache.get(key)
        var cached: ArrayList<Zans>? = null
        try { cached = gson.fromJson<ArrayList<Zans>>(rawCache, ZansTypeToken().type) } catch (_: Throwable) { }
        ApiClient.getJson(
            context,
            "/zans?refresh=$refresh" + if (maxId < 0) "" else "&max_id=$maxId",
            { json ->
                var parsed: ArrayList<Zans>? = null
                try { parsed = ZanMsgRepository.getGson().fromJson<ArrayList<Zans>>(json, ZansParseType().type) } catch (_: Throwable) { }
                cache.put(key, json, 300)
                // A body that fails to parse reaches ok as an empty list rather than through no.
                ok(parsed ?: ArrayList())
            },
            { no(it) }
        )
    }

    /**
     * Cache-first unless refresh is true. A cache miss or unparseable entry falls through to the
     * fetch.
     */
    fun loadBrowseDetail(context: Context, articleId: Long, refresh: Boolean, ok: (BrowseDetail) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        val cache = CacheStore.getInstance(context)
        val key = "browse_detail_$articleId"
        if (!refresh) {
            val cached = cache.get(key)
            var detail: BrowseDetail? = null
            try { detail = gson.fromJson(cached, BrowseDetail::class.java) } catch (_: Throwable) { }
            if (detail != null) { ok(detail); return }
        }
        ApiClient.getJson(
            context,
            "/articles/settled/$articleId",
            { json ->
                var detail: BrowseDetail? = null
                try { detail = gson.fromJson(json, BrowseDetail::class.java) } catch (_: Throwable) { }
                // Only a parsed detail is cached. A null result, from a bad body or a JSON null,
                // is reported as code 99999 with a fixed message and nothing is stored.
                if (detail != null) {
                    cache.put(key, json, 300)
                    ok(detail!!)
                } else no(Pair(99999, "该文章不存在"))
            },
            { no(it) }
        )
    }

    fun loadCategories(context: Context, refresh: Boolean, ok: (ArrayList<ArticleCategory>) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        val cache = CacheStore.getInstance(context)
        val key = "category_list"
        val rawCache = cache.get(key)
        var cached: ArrayList<ArticleCategory>? = null
        try { cached = ZanMsgRepository.getGson().fromJson<ArrayList<ArticleCategory>>(rawCache, CategoryListType().type) } catch (_: Throwable) { }
        // The network is used when the caller asks for a refresh or when the cache holds nothing
        // parseable. Otherwise the cached list is returned at once and no request is made.
        if (refresh || cached == null) {
            ApiClient.getJson(
                context,
                "/article/boards",
                { json ->
                    var parsed: ArrayList<ArticleCategory>? = null
                    try { parsed = ZanMsgRepository.getGson().fromJson<ArrayList<ArticleCategory>>(json, CategoryListTypeToken().type) } catch (_: Throwable) { }
                    cache.put(key, json, 300)
                    ok(parsed ?: ArrayList())
                },
                { ok(cached ?: ArrayList()); no(it) }
            )
        } else ok(cached!!)
    }

    /**
     * Always fetches. The cached list is read only so that it can serve as the fallback passed to
     * ok when the request fails.
     */
    fun loadFollowingBoards(context: Context, refresh: Boolean, ok: (ArrayList<ArticleCategory>) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        val cache = CacheStore.getInstance(context)
        val key = "boards_following"
        val rawCache = cache.get(key)
        var cached: ArrayList<ArticleCategory>? = null
        try { cached = ZanMsgRepository.getGson().fromJson<ArrayList<ArticleCategory>>(rawCache, FollowingBoardsType().type) } catch (_: Throwable) { }
        ApiClient.getJson(
            context,
            "/article/boards/following",
            { json ->
                var parsed: ArrayList<ArticleCategory>? = null
                try { parsed = ZanMsgRepository.getGson().fromJson<ArrayList<ArticleCategory>>(json, FollowingBoardsTypeToken().type) } catch (_: Throwable) { }
                cache.put(key, json, 300)
                ok(parsed ?: ArrayList())
            },
            { ok(cached ?: ArrayList()); no(it) }
        )
    }

    @SuppressLint("HardwareIds")
    fun syncDeviceToken(context: Context) {
        // Runs only when both the login token and the device token are stored as non-empty
        // strings; otherwise nothing is sent.
        if (PrefsStore.getString(context, "token").isNotEmpty() && PrefsStore.getString(context, "deviceToken").isNotEmpty()) {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // Fire-and-forget: both callbacks are empty, so success and failure of the PUT are
            // invisible to the caller.
            ApiClient.putJson(
                context,
                "/user/device_token",
                mapOf("client" to "Android:$androidId", "device_token" to PrefsStore.getString(context, "deviceToken")),
                { }, { }
            )
        }
    }

    fun loadVoteDetail(context: Context, voteId: Long, refresh: Boolean, ok: (VoteDetail?) -> Unit, no: (Pair<Int?, String>) -> Unit, type: String, ignoreBoard: Boolean) {
        val cache = CacheStore.getInstance(context)
        val key = "vote_detail_$voteId"
        // A random request never reads the cache, because voteId there is the starting point
        // rather than the vote that will come back.
        if (!refresh && type != "random") {
            val cached = cache.get(key)
            var detail: VoteDetail? = null
            try { detail = gson.fromJson(cached, VoteDetail::class.java) } catch (_: Throwable) { }
            if (detail != null) { ok(detail); return }
        }
        // For example, voteId=5, type="random" and ignoreBoard=true give
        // "/articles/voting/5/next_random?ignore_board=true". Any other type gives
        // "/articles/voting/5".
        val url = when (type) {
            "random" -> "/articles/voting/$voteId/next_random${if (ignoreBoard) "?ignore_board=true" else ""}"
            else -> "/articles/voting/$voteId"
        }
        ApiClient.getJson(
            context, url,
            { json ->
                var detail: VoteDetail? = null
                try { detail = gson.fromJson(json, VoteDetail::class.java) } catch (_: Throwable) { }
                // Caches under the id of the returned vote, not voteId. A random result with id 9
                // is stored as "vote_detail_9", so a later direct load of vote 9 can hit the
                // cache.
                if (detail != null) cache.put("vote_detail_${detail.id}", json, 300)
                // Unlike the other single-item loaders, ok may receive null here when parsing
                // fails.
                ok(detail)
            },
            { no(it) }
        )
    }

    fun clearZans(context: Context) { CacheStore.getInstance(context).remove("zans_list") }
    fun clearBrowseDetail(context: Context, articleId: Long) { CacheStore.getInstance(context).remove("browse_detail_$articleId") }

    /**
     * Clears only the first-page, default-order entry, which is the only comment list
     * loadArticleComments stores.
     */
    fun clearArticleComment(context: Context, articleId: Long) {
        CacheStore.getInstance(context).remove("home_article_comment_$articleId")
    }

    fun loadArticleComments(context: Context, articleId: Long, refresh: Boolean, ok: (ArrayList<Comment>) -> Unit, no: (Pair<Int?, String>) -> Unit, offset: Int = 0, orderType: Int = 0) {
        val cache = CacheStore.getInstance(context)
        val key = "home_article_comment_$articleId"
        // Only the first page (offset 0) in the default order is read from cache. Later pages always go to the network.
        if (!refresh && offset == 0 && orderType == 0) {
            val rawCache = cache.get(key)
            var cached: ArrayList<Comment>? = null
            try { cached = gson.fromJson<ArrayList<Comment>>(rawCache, HomeCommentsListType().type) } catch (_: Throwable) { }
            if (cached != null) { ok(cached!!); return }
        }
        ApiClient.getJson(
            context,
            "/articles/comments?article_id=$articleId&count=15&order_type=$orderType${if (offset > 0) "&offset=$offset" else ""}",
            { json ->
                var convert: ArrayList<Comment>? = null
                // A parse failure is logged and reported as 99998 with an empty message. The early
                // return skips both caching and ok.
                try { convert = gson.fromJson<ArrayList<Comment>>(json, HomeCommentsTypeToken().type) } catch (e: Throwable) { CommonUtils.logInfo(e.toString()); no(Pair(99998, "")); return@getJson }
                // Only the first page in the default order is cached, so paging never overwrites the head of the list.
                // That entry has a shorter lifetime than other entries.
                if (offset == 0 && orderType == 0) cache.put(key, json, 180)
                ok(convert ?: ArrayList())
            },
            { no(it) }
        )
    }

    fun loadCommentReplies(context: Context, articleId: Long, commentId: Long, refresh: Boolean, ok: (ArrayList<Comment>) -> Unit, no: (Pair<Int?, String>) -> Unit, maxId: Int, orderType: Int) {
        val cache = CacheStore.getInstance(context)
        // The order type is part of the key, so each order of replies under a comment has its own
        // cache entry.
        val key = "article_comment_${articleId}_reply_${commentId}_$orderType"
        // Replies page by max_id instead of offset. Only the first page (maxId 0) is read from or
        // written to the cache.
        if (!refresh && maxId == 0) {
            val rawCache = cache.get(key)
            var cached: ArrayList<Comment>? = null
            try { cached = gson.fromJson<ArrayList<Comment>>(rawCache, ReplyCommentsTypeToken().type) } catch (_: Throwable) { }
            if (cached != null) { ok(cached!!); return }
        }
        ApiClient.getJson(
            context,
            "/articles/comments/$commentId/replies?count=15&order_type=$orderType${if (maxId > 0) "&max_id=$maxId" else ""}",
            { json ->
                var convert: ArrayList<Comment>? = null
                // A parse failure reports 99998 and returns before caching; unlike the comment
                // loader, it logs nothing.
                try { convert = gson.fromJson<ArrayList<Comment>>(json, ReplyCommentsParseType().type) } catch (_: Throwable) { no(Pair(99998, "")); return@getJson }
                if (maxId == 0) cache.put(key, json, 180)
                ok(convert ?: ArrayList())
            },
            { no(it) }
        )
    }

    /**
     * Same cache-first flow as loadBrowseDetail, keyed by draft id. A null parse gives code 99999
     * with a fixed message.
     */
    fun loadUserDraft(context: Context, draftId: Long, refresh: Boolean, ok: (UserDraftItem) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        val cache = CacheStore.getInstance(context)
        val key = "user_draft_$draftId"
        if (!refresh) {
            val cached = cache.get(key)
            var item: UserDraftItem? = null
            try { item = gson.fromJson(cached, UserDraftItem::class.java) } catch (_: Throwable) { }
            if (item != null) { ok(item); return }
        }
        ApiClient.getJson(
            context, "/article/drafts/$draftId",
            { json ->
                var item: UserDraftItem? = null
                try { item = gson.fromJson(json, UserDraftItem::class.java) } catch (_: Throwable) { }
                if (item != null) { cache.put(key, json, 300); ok(item!!) }
                else no(Pair(99999, "加载失败"))
            },
            { no(it) }
        )
    }

    fun loadAvgMei(context: Context?, ok: (String) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        // The nullable context is force-unwrapped, so a null context throws here before any
        // request.
        val cache = CacheStore.getInstance(context!!)
        val key = "avg_mei"
        val cached = cache.get(key)
        ApiClient.getJson(
            context, "/avg_mei",
            { json ->
                cache.put(key, gson.fromJson<String>(json, String::class.java), 60)
                ok(gson.fromJson<String>(json, String::class.java))
            },
            { no(it) }
        )
    }
}
