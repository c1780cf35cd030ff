/*
 * Runs keyword searches against the backend and turns each JSON reply into typed lists, with one
 * method for zans, one for users and one for a numbered search type. Every search method follows
 * the same path. When refreshNew is false and cursor is empty, it first tries the text stored in
 * CacheStore under a key built from the query, and answers through ok without a request if that
 * text parses. Otherwise it builds a path with count=15, the URL-encoded key and the optional
 * cursor, calls ApiClient.getJson, stores first-page replies, and reports the list plus next
 * cursor through ok. Transport errors go to no, while parse failures yield an empty list instead.
 */
package com.brinonia.app.api

import android.content.Context
import com.brinonia.app.models.AuthorInfo
import com.brinonia.app.models.Search
import com.brinonia.app.models.SearchItem
import com.brinonia.app.models.ZansOrigin
import com.brinonia.app.models.Zans
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CacheStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder

object SearchService {

    /**
     * Shared Gson instance used by every parse here; both the cached and live paths first read a
     * SearchItem wrapper, then convert its data field back through toJsonTree into the typed list.
     */
    val gson = Gson()

    /**
     * An empty cursor means the first page and is the only case that reads or writes the cache.
     * For example, key "a b" with cursor "" requests /search/zans?count=15&q=a+b, while cursor
     * "x9" appends &cursor=x9 and bypasses the cache both ways.
     */
    fun searchZans(context: Context, refreshNew: Boolean, ok: (ArrayList<Zans>, String) -> Unit, no: (Pair<Int?, String>) -> Unit, key: String, cursor: String) {
        val cacheStore = CacheStore.getInstance(context)
        // The key goes into the entry name raw, unencoded, so each distinct query text gets its
        // own entry; clearCache does not remove names of this form.
        val cacheKey = "search_Zans_${key}"
        var loadCache: ArrayList<Zans>? = null
        // The first page is served from the cache unless a refresh is requested
        if (!refreshNew && cursor == "") {
            val cache = cacheStore.get(cacheKey)
            // Any failure to parse the stored text is swallowed into null, so an unreadable entry
            // falls through to the network request instead of throwing.
            val base = try {
                gson.fromJson(cache, SearchItem::class.java)
            } catch (_: Throwable) {
                null
            }
            loadCache = try {
                // Reconverting base?.data as a tree lets Gson rebuild it with the Zans element
                // type; when base is null, Gson yields null here as well.
                gson.fromJson(gson.toJsonTree(base?.data), object : TypeToken<ArrayList<Zans>>() {}.type)
            } catch (_: Throwable) {
                null
            }
            if (loadCache != null) {
                // The cursor stored with the first page is returned, so paging can continue from a
                // cached result.
                val nextCursor = base?.cursor ?: ""
                ok(loadCache, nextCursor)
                return
            }
        }
        val params = "/search/zans?count=15" +
                "&q=${URLEncoder.encode(key, "UTF-8")}" +
                (if (cursor != "") "&cursor=$cursor" else "")
        ApiClient.getJson(
            context,
            params,
            { response ->
                var base: SearchItem? = null
                var data: ArrayList<Zans>? = null
                // Both parses are best-effort: a malformed reply leaves base or data null rather
                // than reaching no, which only carries errors from ApiClient.
                try {
                    base = gson.fromJson(response, SearchItem::class.java)
                } catch (_: Throwable) {
                }
                try {
                    data = gson.fromJson(
                        gson.toJsonTree(base?.data),
                        object : TypeToken<ArrayList<Zans>>() {}.type
                    )
                } catch (_: Throwable) {
                }
                // Only the first page is cached
                if (data != null && cursor == "") {
                    // The whole reply text is stored, not the parsed list, so the cache path
                    // re-parses it the same way and recovers the cursor too.
                    cacheStore.put(cacheKey, response, 90)
                }
                // A reply that parsed to nothing is still reported as success with an empty list,
                // and it was not cached.
                if (data == null) data = arrayListOf()
                val nextCursor = base?.cursor ?: ""
                ok(data, nextCursor)
            },
            { error ->
                no(error)
            }
        )
    }

    /**
     * The type parameter selects the element class of the list, the cache entry and the t
     * parameter. For example, type 2 with key "cats" uses entry search_2_cats and sends &t=2.
     */
    fun searchByType(context: Context, refreshNew: Boolean, ok: (ArrayList<out Any>, String) -> Unit, no: (Pair<Int?, String>) -> Unit, key: String = "", type: Int = 0, cursor: String = "") {
        val cacheStore = CacheStore.getInstance(context)
        val cacheKey = "search_${type}_${key}"
        var loadCache: ArrayList<Any>? = null
        // The first page is served from the cache unless a refresh is requested
        if (!refreshNew && cursor == "") {
            val cache = cacheStore.get(cacheKey)
            val base = try {
                gson.fromJson(cache, SearchItem::class.java)
            } catch (_: Throwable) {
                null
            }
            // A type matching none of these branches leaves loadCache null, so that search always
            // goes to the network; the last three branches all parse into ZansOrigin.
            if (type == Search.ALL.type) {
                loadCache = try {
                    gson.fromJson(gson.toJsonTree(base?.data), object : TypeToken<ArrayList<SearchItem>>() {}.type)
                } catch (_: Throwable) {
                    null
                }
            } else if (type == Search.USER.type) {
                loadCache = try {
                    gson.fromJson(gson.toJsonTree(base?.data), object : TypeToken<ArrayList<AuthorInfo>>() {}.type)
                } catch (_: Throwable) {
                    null
                }
            } else if (type == Search.PUBLISHED_ARTICLE.type) {
                loadCache = try {
                    gson.fromJson(gson.toJsonTree(base?.data), object : TypeToken<ArrayList<ZansOrigin>>() {}.type)
                } catch (_: Throwable) {
                    null
                }
            } else if (type == Search.ZANMSG.type) {
                loadCache = try {
                    gson.fromJson(gson.toJsonTree(base?.data), object : TypeToken<ArrayList<ZansOrigin>>() {}.type)
                } catch (_: Throwable) {
                    null
                }
            } else if (type == Search.VOTIGN_ARTICLE.type) {
                loadCache = try {
                    gson.fromJson(gson.toJsonTree(base?.data), object : TypeToken<ArrayList<ZansOrigin>>() {}.type)
                } catch (_: Throwable) {
                    null
                }
            }
            if (loadCache != null) {
                val nextCursor = base?.cursor ?: ""
                ok(loadCache, nextCursor)
                return
            }
        }
        val params = "/search?count=15" +
                "&q=${URLEncoder.encode(key, "UTF-8")}" +
                "&t=$type" +
                (if (cursor != "") "&cursor=$cursor" else "")
        ApiClient.getJson(
            context,
            params,
            { response ->
                var base: SearchItem? = null
                var data: ArrayList<Any>? = null
                try {
                    base = gson.fromJson(response, SearchItem::class.java)
                } catch (_: Throwable) {
                }
                // This branch parses the whole reply rather than base.data, while the cursor still
                // comes from base.
                if (type == Search.ALL.type) {
                    try {
                        data = gson.fromJson(
                            response,
                            object : TypeToken<ArrayList<SearchItem>>() {}.type
                        )
                    } catch (_: Throwable) {
                    }
                } else if (type == Search.USER.type) {
                    try {
                        data = gson.fromJson(
                            gson.toJsonTree(base?.data),
                            object : TypeToken<ArrayList<AuthorInfo>>() {}.type
                        )
                    } catch (_: Throwable) {
                    }
                } else if (type == Search.PUBLISHED_ARTICLE.type) {
                    try {
                        data = gson.fromJson(
                            gson.toJsonTree(base?.data),
                            object : TypeToken<ArrayList<ZansOrigin>>() {}.type
                        )
                    } catch (_: Throwable) {
                    }
                } else if (type == Search.ZANMSG.type) {
                    try {
                        data = gson.fromJson(
                            gson.toJsonTree(base?.data),
                            object : TypeToken<ArrayList<ZansOrigin>>() {}.type
                        )
                    } catch (_: Throwable) {
                    }
                } else if (type == Search.VOTIGN_ARTICLE.type) {
                    try {
                        data = gson.fromJson(
                            gson.toJsonTree(base?.data),
                            object : TypeToken<ArrayList<ZansOrigin>>() {}.type
                        )
                    } catch (_: Throwable) {
                    }
                }
                // Only the first page is cached
                if (data != null && cursor == "") {
                    cacheStore.put(cacheKey, response, 90)
                }
                // For an unrecognised type data stays null, so nothing is cached and ok receives
                // an empty list.
                if (data == null) data = arrayListOf()
                val nextCursor = base?.cursor ?: ""
                ok(data, nextCursor)
            },
            { error ->
                no(error)
            }
        )
    }

    /**
     * Same flow as searchZans against /search/users, with AuthorInfo elements and the cache entry
     * named search_users_ followed by the raw key.
     */
    fun searchUsers(context: Context, refreshNew: Boolean, ok: (ArrayList<AuthorInfo>, String) -> Unit, no: (Pair<Int?, String>) -> Unit, key: String, cursor: String) {
        val cacheStore = CacheStore.getInstance(context)
        val cacheKey = "search_users_${key}"
        var loadCache: ArrayList<AuthorInfo>? = null
        // The first page is served from the cache unless a refresh is requested
        if (!refreshNew && cursor == "") {
            val cache = cacheStore.get(cacheKey)
            val base = try {
                gson.fromJson(cache, SearchItem::class.java)
            } catch (_: Throwable) {
                null
            }
            loadCache = try {
                gson.fromJson(gson.toJsonTree(base?.data), object : TypeToken<ArrayList<AuthorInfo>>() {}.type)
            } catch (_: Throwable) {
                null
            }
            // Only a successful parse of the cached entry ends the call here; otherwise it falls
            // through to a fresh request.
            if (loadCache != null) {
                val nextCursor = base?.cursor ?: ""
                ok(loadCache, nextCursor)
                return
            }
        }
        val params = "/search/users?count=15" +
                "&q=${URLEncoder.encode(key, "UTF-8")}" +
                (if (cursor != "") "&cursor=$cursor" else "")
        ApiClient.getJson(
            context,
            params,
            { response ->
                var base: SearchItem? = null
                var data: ArrayList<AuthorInfo>? = null
                try {
                    base = gson.fromJson(response, SearchItem::class.java)
                } catch (_: Throwable) {
                }
                try {
                    data = gson.fromJson(
                        gson.toJsonTree(base?.data),
                        object : TypeToken<ArrayList<AuthorInfo>>() {}.type
                    )
                } catch (_: Throwable) {
                }
                // Only the first page is cached
                if (data != null && cursor == "") {
                    cacheStore.put(cacheKey, response, 90)
                }
                if (data == null) data = arrayListOf()
                val nextCursor = base?.cursor ?: ""
                // nextCursor is empty both when the reply carried no cursor and when it failed to
                // parse.
                ok(data, nextCursor)
            },
            { error ->
                no(error)
            }
        )
    }

    /**
     * For every Search value, removes the entry that searchByType stores for that type and key, so
     * the next first-page searchByType call goes to the network; search_Zans_ and search_users_
     * entries stay.
     */
    fun clearCache(context: Context, key: String) {
        Search.values().forEach { CacheStore.getInstance(context).remove("search_${it.type}_${key}") }
    }

}
