/*
 * Loads message feeds and conversations from the JSON API and hands each result to an ok callback,
 * passing the no callback straight to ApiClient.getJson. The three news loaders differ only in the
 * index given to feedKind, which picks both the path segment and the cache key news_<kind>. For
 * their first page (maxId 0) they try the cached JSON first and write fresh first-page bodies
 * back. Pages are fetched 15 at a time, with older ones selected by max_id. A body that fails to
 * parse reaches ok as an empty list or null, not no.
 */
package com.brinonia.app.api

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brinonia.app.models.ConversationItem
import com.brinonia.app.models.NewsItem
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CacheStore

object MessageRepository {
    /**
     * Shared by every loader; each parse builds an anonymous TypeToken subclass so Gson keeps the
     * element type of the generic list.
     */
    val gson = Gson()

    /**
     * Feed of kind index 2, with path /msg/likes and cache key news_likes; clearNewsCache(context,
     * 2) drops the cache this reads.
     */
    fun loadLikes(context: Context, maxId: Long, forceRefresh: Boolean, ok: (ArrayList<NewsItem>) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        val kind = feedKind(2)
        val cache = CacheStore.getInstance(context)
        // The first page is served from cache unless a refresh is forced
        if (!forceRefresh && maxId == 0L) {
            cache.get("news_$kind")?.let { cached ->
                val list = runCatching {
                    val type = object: TypeToken<ArrayList<NewsItem>>(){}.type
                    gson.fromJson<ArrayList<NewsItem>>(cached, type)
                }.getOrNull()
                // A cached entry that throws on parse, or parses to null, is ignored and the
                // network request below runs instead.
                if (list != null) {
                    ok(list)
                    return
                }
            }
        }
        val query = buildString {
            append("/msg/$kind")
            append("?count=15")
            // A maxId of 0 or below asks for the newest page; for maxId 120 the query becomes
            // /msg/likes?count=15&max_id=120.
            if (maxId > 0L) append("&max_id=$maxId")
        }
        ApiClient.getJson(context, query, { body ->
            runCatching {
                val type = object: TypeToken<ArrayList<NewsItem>>(){}.type
                gson.fromJson<ArrayList<NewsItem>>(body, type)
            }.onSuccess { list ->
                // Only the first page is cached, for 90 units of the cache's lifetime
                if (list != null && maxId == 0L) cache.put("news_$kind", body, 90)
                // Gson returns null for an empty body, so the fallback still gives ok a list.
                ok(list ?: arrayListOf())
            }.onFailure {
                // A parse error reaches ok as an empty list, so callers see it the same as an
                // empty page.
                ok(arrayListOf())
            }
        }, no)
    }

    /**
     * Same flow as loadLikes, with index 0, path /msg/reposts and cache key news_reposts.
     */
    fun loadReposts(context: Context, maxId: Long, forceRefresh: Boolean, ok: (ArrayList<NewsItem>) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        val kind = feedKind(0)
        val cache = CacheStore.getInstance(context)
        if (!forceRefresh && maxId == 0L) {
            cache.get("news_$kind")?.let { cached ->
                val list = runCatching {
                    val type = object: TypeToken<ArrayList<NewsItem>>(){}.type
                    gson.fromJson<ArrayList<NewsItem>>(cached, type)
                }.getOrNull()
                if (list != null) {
                    ok(list)
                    return
                }
            }
        }
        val query = buildString {
            append("/msg/$kind")
            append("?count=15")
            if (maxId > 0L) append("&max_id=$maxId")
        }
        ApiClient.getJson(context, query, { body ->
            runCatching {
                val type = object: TypeToken<ArrayList<NewsItem>>(){}.type
                gson.fromJson<ArrayList<NewsItem>>(body, type)
            }.onSuccess { list ->
                if (list != null && maxId == 0L) cache.put("news_$kind", body, 90)
                ok(list ?: arrayListOf())
            }.onFailure {
                ok(arrayListOf())
            }
        }, no)
    }

    /**
     * Same flow as loadLikes, with index 1, path /msg/comments and cache key news_comments.
     */
    fun loadComments(context: Context, maxId: Long, forceRefresh: Boolean, ok: (ArrayList<NewsItem>) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        val kind = feedKind(1)
        val cache = CacheStore.getInstance(context)
        if (!forceRefresh && maxId == 0L) {
            cache.get("news_$kind")?.let { cached ->
                val list = runCatching {
                    val type = object: TypeToken<ArrayList<NewsItem>>(){}.type
                    gson.fromJson<ArrayList<NewsItem>>(cached, type)
                }.getOrNull()
                if (list != null) {
                    ok(list)
                    return
                }
            }
        }
        val query = buildString {
            append("/msg/$kind")
            append("?count=15")
            if (maxId > 0L) append("&max_id=$maxId")
        }
        ApiClient.getJson(context, query, { body ->
            runCatching {
                val type = object: TypeToken<ArrayList<NewsItem>>(){}.type
                gson.fromJson<ArrayList<NewsItem>>(body, type)
            }.onSuccess { list ->
                if (list != null && maxId == 0L) cache.put("news_$kind", body, 90)
                ok(list ?: arrayListOf())
            }.onFailure {
                ok(arrayListOf())
            }
        }, no)
    }

    /**
     * Fetches the whole conversation list in one request, with no paging and no cache.
     */
    fun loadConversations(
        context: Context,
        ok: (ArrayList<ConversationItem>) -> Unit,
        no: (Pair<Int?, String>) -> Unit,
    ) {
        ApiClient.getJson(context, "/user/conversations", { body ->
            runCatching {
                val type = object: TypeToken<ArrayList<ConversationItem>>(){}.type
                gson.fromJson<ArrayList<ConversationItem>>(body, type)
            }.onSuccess { list ->
                ok(list ?: arrayListOf())
            }.onFailure {
                ok(arrayListOf())
            }
        }, no)
    }

    fun loadConversation(
        context: Context,
        userId: Long,
        ok: (ConversationItem?) -> Unit,
        no: (Pair<Int?, String>) -> Unit,
    ) {
        // A userId of 0 drops the user_id parameter, giving the same path loadConversations uses.
        val query = if (userId != 0L) "/user/conversations?user_id=$userId" else "/user/conversations"
        ApiClient.getJson(context, query, { body ->
            runCatching {
                val type = object: TypeToken<ConversationItem>(){}.type
                gson.fromJson<ConversationItem>(body, type)
            }.onSuccess { item ->
                ok(item)
            }.onFailure {
                // Parse failures reach ok as null rather than going to no.
                ok(null)
            }
        }, no)
    }

    /**
     * Pages the messages of one conversation 15 at a time, with older pages selected by maxId as
     * in the news feeds; nothing is cached.
     */
    fun loadConversationMessages(
        context: Context,
        conversationId: Long,
        maxId: Long,
        ok: (ArrayList<ConversationItem>) -> Unit,
        no: (Pair<Int?, String>) -> Unit,
    ) {
        val query = buildString {
            append("/user/conversations/$conversationId/messages")
            append("?count=15")
            if (maxId > 0L) append("&max_id=$maxId")
        }
        ApiClient.getJson(context, query, { body ->
            runCatching {
                val type = object: TypeToken<ArrayList<ConversationItem>>(){}.type
                gson.fromJson<ArrayList<ConversationItem>>(body, type)
            }.onSuccess { list ->
                ok(list ?: arrayListOf())
            }.onFailure {
                ok(arrayListOf())
            }
        }, no)
    }

    /**
     * kind uses the same indices as feedKind, so 2 clears news_likes and the next non-forced
     * first-page load of likes goes to the network.
     */
    fun clearNewsCache(context: Context, kind: Int) {
        CacheStore.getInstance(context).remove("news_${feedKind(kind)}")
    }

    /**
     * Maps 2, 1 and 0 to the name used in both the path and the cache key; any other value, such
     * as 3 or -1, falls back to reposts.
     */
    private fun feedKind(kind: Int): String {
        return when (kind) {
            2 -> "likes"
            1 -> "comments"
            0 -> "reposts"
            else -> "reposts"
        }
    }
}
