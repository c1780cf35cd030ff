/*
 * Loads the signed-in user's data and other users' profiles and lists from the server, and keeps
 * each response in a CacheStore entry whose key is built from the endpoint and its parameters.
 * Most fetchers follow the same path: unless told to refresh, they parse the cached JSON with the
 * shared Gson and, if that gives a value, call ok and return. Otherwise they call
 * ApiClient.getJson, parse the body and cache the raw text. They then call ok with the parsed
 * value or an empty default, and send request failures to no. The clear functions remove these
 * same keys so that the next fetch goes to the network.
 */
package com.brinonia.app.api

import android.content.Context
import com.brinonia.app.models.AuthorInfo
import com.brinonia.app.models.NewsSummary
import com.brinonia.app.models.ThirdAccount
import com.brinonia.app.models.UserCollections
import com.brinonia.app.models.UserDraft
import com.brinonia.app.models.UserInviteCode
import com.brinonia.app.models.UserPasswordStatus
import com.brinonia.app.models.UserVote
import com.brinonia.app.models.UserWeightLog
import com.brinonia.app.models.Zans
import com.brinonia.app.models.ZansOrigin
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CacheStore
import com.brinonia.app.util.PrefsStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject

/**
 * 用户信息仓库
 */
object UserRepository {

    /**
     * The only field, shared by every parse below; all cached data lives in CacheStore or
     * PrefsStore, not in this object.
     */
    private val gson = Gson()

    /**
     * The order does not matter, since each step removes independent keys. 0L is the same userId
     * that fetchZanMessages defaults to, and -1 is the own follow lists' userId.
     */
    fun clearAllCaches(context: Context) {
        clearVoteCache(context)
        clearPublishedArticleCache(context, 0L)
        // "zanmsgs" is the key suffix fetchCollections uses for every type other than 1.
        clearCollectionCache(context, "zanmsgs")
        // The default "articles" matches fetchCollections with type 1.
        clearCollectionCache(context)
        clearZanMessageCache(context, 0L)
        // With no userId the key becomes "user_null", which is the key fetchAuthorInfo uses for
        // the signed-in user's own profile.
        clearUserCache(context)
        clearInviteCodeCache(context)
        clearMeiCache(context)
        listOf(0, 1, 2).forEach { MessageRepository.clearNewsCache(context, it) }
        CacheStore.getInstance(context).let { store ->
            listOf("user_draft", "user_followers_-1", "user_following_-1", "user_collection_all", "notification")
                .forEach { store.remove(it) }
            // Weight log types 0 to 2, matching the "user_weight_log_$type" keys of
            // fetchWeightLog.
            listOf(0, 1, 2).forEach { store.remove("user_weight_log_$it") }
        }
    }

    private fun clearVoteCache(context: Context) {
        // Covers the cached first pages for vote statuses 0, 1 and 2 from fetchVotes.
        listOf(0, 1, 2).forEach { CacheStore.getInstance(context).remove("user_vote_$it") }
    }

    fun clearPublishedArticleCache(context: Context, userId: Long) {
        CacheStore.getInstance(context).let {
            // Same key that fetchPublishedArticles writes for this userId, so 0L clears the
            // signed-in user's own list.
            it.remove("user_articles_published_$userId")
            // Removed whatever the userId is.
            it.remove("user_articles")
        }
    }

    /**
     * The type is the string suffix, not the Int that fetchCollections takes: pass "articles" for
     * its type 1 and "zanmsgs" for any other type.
     */
    fun clearCollectionCache(context: Context, type: String = "articles") {
        CacheStore.getInstance(context).remove("user_collections_$type")
    }

    fun clearZanMessageCache(context: Context, userId: Long) {
        CacheStore.getInstance(context).remove("user_zanmsg_$userId")
    }

    fun clearInviteCodeCache(context: Context) {
        CacheStore.getInstance(context).remove("inv_code")
    }

    fun clearUserCache(context: Context, userId: Long? = null) {
        // A null userId interpolates as the text "null", giving "user_null".
        CacheStore.getInstance(context).remove("user_$userId")
    }


    /**
     * 获取用户ID
     */
    fun fetchUserId(context: Context, callback: (Long) -> Unit) {
        // Goes through the cached own profile (refresh false), so it may answer without a request.
        // A request failure reports 0L instead of calling an error callback.
        fetchAuthorInfo(context, null, false, { callback(it.user_id) }, { callback(0L) })
    }


    /**
     * 获取未读通知
     */
    fun fetchUnreadNotification(context: Context, ok: (NewsSummary) -> Unit, no: (Pair<Int?, String>) -> Unit, refresh: Boolean) {
        val cacheStore = CacheStore.getInstance(context);

        // The cache is consulted only when not refreshing; a missing entry makes Gson return null,
        // so the code falls through to the network.
        if (!refresh) {
            val cache = cacheStore.get("notification");
            var bean: NewsSummary? = null

            try {
                bean = gson.fromJson(cache, NewsSummary::class.java)
            } catch (ignored: Throwable) {
            }

            if (bean != null) {
                ok(bean)
                return
            }
        }

        // Runs on a cache miss, on an unreadable cache entry, or on refresh.
        ApiClient.getJson(context, "/msg/unread", {

            var bean: NewsSummary? = null

            try {
                bean = gson.fromJson(it, NewsSummary::class.java)
            } catch (ignored: Throwable) {
            }

            // Only a body that parses is cached, with 90 as its CacheStore lifetime. Unlike the
            // list fetchers, a body that doesn't parse goes to no with code 99998 and an empty
            // message.
            if (bean != null) {
                cacheStore.put("notification", it, 90)
                ok(bean)
            } else no(Pair(99998, ""))


        }, no)
    }


    /**
     * 获取发表的文章
     */
    fun fetchPublishedArticles(context: Context, userId: Long = 0L, refresh: Boolean, ok: (ArrayList<ZansOrigin>) -> Unit, no: (Pair<Int?, String>) -> Unit, maxId: Long = 0) {
        val cacheStore = CacheStore.getInstance(context);

        // Only the first page (maxId 0) is ever read from or written to the cache; later pages
        // always hit the network.
        if (!refresh && maxId == 0L) {
            val cache = cacheStore.get("user_articles_published_$userId");
            var beans: ArrayList<ZansOrigin>? = null

            try {
                val type = object : TypeToken<ArrayList<ZansOrigin>>() {}.type
                beans = gson.fromJson(cache, type)
            } catch (ignored: Throwable) {
            }

            if (beans != null) {
                ok(beans)
                return
            }
        }

        // For example, userId 42 and maxId 100 give
        // "/user/articles/published?count=15&user_id=42&max_id=100". userId 0 omits user_id, so
        // the server returns the signed-in user's own articles.
        ApiClient.getJson(context, "/user/articles/published?count=15${if (userId != 0L) "&user_id=$userId" else ""}${if (maxId > 0L) "&max_id=$maxId" else ""}", {

            var beans: ArrayList<ZansOrigin>? = null

            try {
                val type = object : TypeToken<java.util.ArrayList<ZansOrigin>>() {}.type
                beans = gson.fromJson(it, type)
            } catch (ignored: Throwable) {
            }

            // Caching only when maxId is 0 keeps a later page from replacing the stored first
            // page. A body that doesn't parse reaches ok as an empty list and is not cached.
            if (beans != null && maxId == 0L) cacheStore.put("user_articles_published_$userId", it, 180)
            ok(beans ?: ArrayList())

        }, no)
    }


    /**
     * 获取收藏列表 1:文章 其他:吐槽
     */
    fun fetchCollections(context: Context, type: Int = 0, refresh: Boolean, ok: (ArrayList<UserCollections>) -> Unit, no: (Pair<Int?, String>) -> Unit, maxId: Long = 0) {
        val cacheStore = CacheStore.getInstance(context);
        // Only type 1 maps to "articles". Types 0, 2 and any others all share the "zanmsgs" key,
        // while the raw number is still sent to the server.
        val typeStr = if (type == 1) "articles" else "zanmsgs"

        if (!refresh && maxId == 0L) {
            val cache = cacheStore.get("user_collections_$typeStr");
            var beans: ArrayList<UserCollections>? = null

            try {
                val type1 = object : TypeToken<ArrayList<UserCollections>>() {}.type
                beans = gson.fromJson(cache, type1)
            } catch (ignored: Throwable) {
            }

            if (beans != null) {
                ok(beans)
                return
            }
        }

        // For example, type 1 with no maxId requests "/collections?count=15&type=1".
        ApiClient.getJson(context, "/collections?count=15&type=$type${if (maxId > 0L) "&max_id=$maxId" else ""}", { it: String ->
            var beans: ArrayList<UserCollections>? = null

            try {
                val type1 = object : TypeToken<java.util.ArrayList<UserCollections>>() {}.type
                beans = gson.fromJson(it, type1)
            } catch (ignored: Throwable) {
            }

            // Cached for 180 under the mapped key, first page only.
            if (beans != null && maxId == 0L) cacheStore.put("user_collections_$typeStr", it, 180)
            ok(beans ?: ArrayList())
        }, no)
    }


    /**
     * 获取全部吐槽列表
     */
    fun fetchAllZans(context: Context, refresh: Boolean, ok: (ArrayList<Zans>) -> Unit, no: (Pair<Int?, String>) -> Unit, maxId: Long = 0) {
        val cacheStore = CacheStore.getInstance(context);
        // Gives the key "user_collection_all" (singular "collection"), distinct from
        // fetchCollections' "user_collections_" keys; clearAllCaches removes it by that literal.
        val typeStr = "all"

        if (!refresh && maxId == 0L) {
            val cache = cacheStore.get("user_collection_$typeStr");
            var beans: ArrayList<Zans>? = null

            try {
                val type1 = object : TypeToken<ArrayList<Zans>>() {}.type
                beans = gson.fromJson(cache, type1)
            } catch (ignored: Throwable) {
            }

            if (beans != null) {
                ok(beans)
                return
            }
        }

        // Always asks for type -1, whatever was passed elsewhere; paging works as in
        // fetchCollections.
        ApiClient.getJson(context, "/collections?count=15&type=-1${if (maxId > 0L) "&max_id=$maxId" else ""}", { it: String ->
            var beans: ArrayList<Zans>? = null

            try {
                val type1 = object : TypeToken<java.util.ArrayList<Zans>>() {}.type
                beans = gson.fromJson(it, type1)
            } catch (ignored: Throwable) {
            }

            if (beans != null && maxId == 0L) cacheStore.put("user_collection_$typeStr", it, 180)
            ok(beans ?: ArrayList())
        }, no)
    }

    /**
     * 获取预言记录
     */
    fun fetchVotes(context: Context, refresh: Boolean, ok: (ArrayList<UserVote>) -> Unit, no: (Pair<Int?, String>) -> Unit, maxId: Long = 0L, status: Int = 0) {
        val cacheStore = CacheStore.getInstance(context);

        if (!refresh && maxId == 0L) {
            // Each status keeps its own cached first page, e.g. status 1 uses "user_vote_1".
            val cache = cacheStore.get("user_vote_$status");
            var beans: ArrayList<UserVote>? = null

            try {
                val type = object : TypeToken<ArrayList<UserVote>>() {}.type
                beans = gson.fromJson(cache, type)
            } catch (ignored: Throwable) {
            }

            if (beans != null) {
                ok(beans)
                return
            }
        }

        // For example, status 2 and maxId 50 give "/user/votes?count=15&status=2&max_id=50".
        ApiClient.getJson(context, "/user/votes?count=15&status=$status${if (maxId > 0L) "&max_id=$maxId" else ""}", {

            var beans: ArrayList<UserVote>? = null

            try {
                val type1 = object : TypeToken<java.util.ArrayList<UserVote>>() {}.type
                beans = gson.fromJson(it, type1)
            } catch (ignored: Throwable) {
            }

            if (beans != null && maxId == 0L) cacheStore.put("user_vote_$status", it, 180)
            ok(beans ?: ArrayList())
        }, no)
    }

    /**
     * 获取预言准确率
     */
    fun fetchPredictiveAccuracy(context: Context, refresh: Boolean, ok: (String) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        val cacheStore = CacheStore.getInstance(context);

        // The cache is read even when refresh is true, although the cached value is only used on
        // the non-refresh path.
        val cache = cacheStore.get("avg_predictive_accuracy");
        var bean: String? = null

        try {
            // The cached text is the raw response body, parsed here as a JSON string value.
            bean = gson.fromJson(cache, String::class.java)

        } catch (ignored: Throwable) {
        }

        // A refresh skips the cached value even when one exists.
        if (!refresh && bean != null) {
            ok(bean)
            return
        }

        ApiClient.getJson(context, "/avg_predictive_accuracy", {

            var bean: String? = null

            try {
                bean = gson.fromJson(it, String::class.java)

            } catch (ignored: Throwable) {
            }

            if (bean != null) cacheStore.put("avg_predictive_accuracy", it, 180)
            // A body that doesn't parse is reported as an empty string and is not cached.
            ok(bean ?: "")
        }, no)
    }

    /**
     * 获取体重历史
     */
    fun fetchWeightLog(context: Context, refresh: Boolean, ok: (ArrayList<UserWeightLog>) -> Unit, no: (Pair<Int?, String>) -> Unit, type: Int) {
        val cacheStore = CacheStore.getInstance(context);

        // There is no maxId here: each type has a single cached list of up to 15 entries.
        if (!refresh) {
            val cache = cacheStore.get("user_weight_log_$type");
            var beans: ArrayList<UserWeightLog>? = null

            try {
                val type1 = object : TypeToken<ArrayList<UserWeightLog>>() {}.type
                beans = gson.fromJson(cache, type1)
            } catch (ignored: Throwable) {
            }

            if (beans != null) {
                ok(beans)
                return
            }
        }

        ApiClient.getJson(context, "/user/weight_changelog?type=$type&count=15", {
            var beans: ArrayList<UserWeightLog>? = null

            try {
                val type1 = object : TypeToken<java.util.ArrayList<UserWeightLog>>() {}.type
                beans = gson.fromJson(it, type1)
            } catch (ignored: Throwable) {
            }

            // Kept for 3600, longer than the paged lists' 180.
            if (beans != null) cacheStore.put("user_weight_log_$type", it, 3600)
            ok(beans ?: ArrayList())
        }, no)
    }

    /**
     * 获取草稿
     */
    fun fetchDraft(context: Context, refresh: Boolean, ok: (UserDraft) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        val cacheStore = CacheStore.getInstance(context);

        if (!refresh) {
            // The draft is a single object rather than a list, so there is no paging condition.
            val cache = cacheStore.get("user_draft");
            var bean: UserDraft? = null
            try {
                val type = object : TypeToken<UserDraft>() {}.type
                bean = gson.fromJson(cache, type)
            } catch (ignored: Throwable) {
            }

            if (bean != null) {
                ok(bean)
                return
            }
        }

        ApiClient.getJson(context, "/article/drafts", {

            var bean: UserDraft? = null

            try {
                val type = object : TypeToken<UserDraft>() {}.type
                bean = gson.fromJson(it, type)
            } catch (ignored: Throwable) {
            }

            if (bean != null) cacheStore.put("user_draft", it, 3600)

            // A body that doesn't parse yields a fresh UserDraft() rather than an error.
            ok(bean ?: UserDraft())

        }, no)
    }


    /**
     * 获取第三方账号
     */
    fun fetchThirdAccount(context: Context, ok: (ThirdAccount) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        // Never cached; every call makes a request and falls back to ThirdAccount() when the body
        // doesn't parse.
        ApiClient.getJson(context, "/user/third_party_accounts", {
            var bean: ThirdAccount? = null
            try {
                bean = gson.fromJson(it, ThirdAccount::class.java)
            } catch (ignored: Throwable) {
            }

            ok(bean ?: ThirdAccount())
        }, no)
    }


    /**
     * 获取密码状态
     */
    fun fetchPasswordStatus(context: Context, ok: (Boolean) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        // The status is stored in PrefsStore per phone number, under a key such as
        // "<phone>_password_status". The value -1 means nothing is stored yet and triggers the
        // request.
        val status = PrefsStore.getInt2(context, "${PrefsStore.getString(context, "phone_number")}_password_status")
        if (status == -1) {
            ApiClient.getJson(context, "/user/password/status", {
                var userPasswordStatus: UserPasswordStatus? = null
                try {
                    userPasswordStatus = gson.fromJson(it, UserPasswordStatus::class.java)
                } catch (ignored: Throwable) {
                }
                if (userPasswordStatus != null) {
                    // Stores 1 for set and 0 for not set, so later calls for the same phone number
                    // answer from PrefsStore.
                    PrefsStore.saveInt(context, "${PrefsStore.getString(context, "phone_number")}_password_status", if (userPasswordStatus.is_set) 1 else 0)
                    ok(userPasswordStatus.is_set)
                } else {
                    // A body that doesn't parse is stored as 0, so later calls report false
                    // without asking the server again until that entry changes.
                    PrefsStore.saveInt(context, "${PrefsStore.getString(context, "phone_number")}_password_status", 0)
                    ok(false)
                }
            }, no)
        } else ok(status == 1)
    }

    /**
     * 获取Mei
     */
    fun fetchMei(context: Context?, refresh: Boolean, ok: (String) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        // The context must not be null; the !! throws before any callback runs.
        var cacheStore = CacheStore.getInstance(context!!);

        // This entry holds the plain mei value, not JSON, so it is passed to ok without parsing.
        var cache = cacheStore.get("user_mei");

        if (!refresh && cache != null) {
            ok(cache)
            return
        }
        ApiClient.getJson(context, "/user/mei", {
            // getString throws JSONException when the body is not a JSON object or has no "mei"
            // field; that is turned into null here.
            val mei = try { JSONObject(it).getString("mei") } catch (e: JSONException) { null }

            if (mei != null) {
                // The extracted value, not the whole body, is cached for 1800.
                cacheStore.put("user_mei", mei, 1800)
                ok(mei)
            } else no(Pair(99998, ""))
        }, no)
    }


    /**
     * 清理Mei缓存
     */
    fun clearMeiCache(context: Context) {
        CacheStore.getInstance(context).remove("user_mei")
    }

    /**
     * 获取邀请码
     */
    fun fetchInviteCode(context: Context, ok: (String) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        val cacheStore = CacheStore.getInstance(context);

        // A missing entry becomes "", which the length check treats as no cached code.
        var cache = cacheStore.get("inv_code") ?: ""
        // There is no return after this call. A cached code is reported at once, the request still
        // runs, and ok can be called twice, first with the cached code and then with the server's.
        if (cache.length > 0) ok(cache)

        ApiClient.getJson(context, "/user/inv_code", {
            var bean: UserInviteCode? = null

            try {
                bean = gson.fromJson(it, UserInviteCode::class.java)
            } catch (ignored: Throwable) {
            }

            // Empty when the body doesn't parse or carries no inv_code.
            val inviteCode: String = bean?.inv_code ?: ""
            ok(inviteCode)
            // ok runs before the put, and an empty code is stored too; the next call skips it at
            // the length check.
            cacheStore.put("inv_code", inviteCode, 36000)
        }, no)
    }

    /**
     * 获取用户信息，userId 为 null 时获取当前登录用户信息，否则获取指定用户信息
     */
    fun fetchAuthorInfo(context: Context?, userId: Long?, refresh: Boolean, ok: (AuthorInfo) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        // The context must not be null; the !! throws before any callback runs.
        val cacheStore = CacheStore.getInstance(context!!);

        // A null userId gives the key "user_null" for the signed-in user's own profile.
        val cache = cacheStore.get("user_${userId}");
        var cacheData: AuthorInfo? = null

        // The cache is parsed even on refresh so that the callback below can fall back to it.
        try {
            cacheData = gson.fromJson(cache, AuthorInfo::class.java)

        } catch (ignored: Throwable) {
        }

        if (!refresh && cacheData != null) {
            ok(cacheData)
            return
        }

        // For example, userId 42 requests "/user/info/42", and null requests "/user/info".
        ApiClient.getJson(context, "/user/info${if (userId != null) "/$userId" else ""}", {

            var userInfo: AuthorInfo? = null

            try {
                userInfo = gson.fromJson(it, AuthorInfo::class.java)

            } catch (ignored: Throwable) {
            }

            if (userInfo != null) cacheStore.put("user_${userId}", it, 3600)
            // Only the signed-in user's own profile updates the "self_id" long in PrefsStore.
            if (userId == null && userInfo != null) PrefsStore.saveLong(context, "self_id", userInfo.user_id)
            // If the body doesn't parse, ok receives the earlier cached profile, or a new
            // AuthorInfo() when there was none.
            if (userInfo != null) ok(userInfo)
            else ok(cacheData ?: AuthorInfo())

        }, no)
    }

    /**
     * Pages through zan messages 15 at a time, using the same first-page cache rule as
     * fetchPublishedArticles, keyed by "user_zanmsg_$userId". userId 0 leaves out user_id, so the
     * request covers the signed-in user.
     */
    fun fetchZanMessages(context: Context, userId: Long = 0L, refresh: Boolean, ok: (beans: ArrayList<ZansOrigin>) -> Unit, no: (Pair<Int?, String>) -> Unit, maxId: Long = 0) {

        val cacheStore = CacheStore.getInstance(context)

        if (!refresh && maxId == 0L) {
            val cache = cacheStore["user_zanmsg_$userId"]
            var cacheData: ArrayList<ZansOrigin>? = null
            try {
                val type = object : TypeToken<ArrayList<ZansOrigin>>() {}.type
                cacheData = gson.fromJson(cache, type)
            } catch (ignored: Throwable) {
            }

            if (cacheData != null) {
                ok(cacheData)
                return
            }
        }

        ApiClient.getJson(context, "/user/zanmsgs?count=15" + (if (userId != 0L) "&user_id=$userId" else "") +
                (if (maxId > 0L) "&max_id=$maxId" else ""), { it: String ->

            var zanMsgs: ArrayList<ZansOrigin>? = null

            try {
                val type = object : TypeToken<java.util.ArrayList<ZansOrigin>>() {}.type
                zanMsgs = gson.fromJson(it, type)
            } catch (ignored: Throwable) {
            }

            // Only a parsed first page is cached, for 180.
            if (zanMsgs != null && maxId == 0L) cacheStore.put("user_zanmsg_$userId", it, 180)
            ok(zanMsgs ?: ArrayList())

        }, no)
    }


    /**
     * 粉丝列表，userId 为 -1 时获取当前登录用户信息，否则获取指定用户信息
     */
    fun fetchFollowers(context: Context, userId: Long, refresh: Boolean, ok: (ArrayList<AuthorInfo>) -> Unit, no: (Pair<Int?, String>) -> Unit, maxId: Long = 0L) {

        // Here -1, not 0 or null, marks the signed-in user; the key "user_followers_-1" is the one
        // clearAllCaches removes.
        val cacheStore = CacheStore.getInstance(context)

        if (!refresh && maxId == 0L) {
            val cache = cacheStore["user_followers_$userId"]
            var cacheData: ArrayList<AuthorInfo>? = null
            try {
                val type = object : TypeToken<ArrayList<AuthorInfo>>() {}.type
                cacheData = gson.fromJson(cache, type)
            } catch (ignored: Throwable) {
            }

            if (cacheData != null) {
                ok(cacheData)
                return
            }
        }

        // For example, userId 7 and maxId 30 give "/user/followers?count=15&user_id=7&max_id=30";
        // userId -1 sends no user_id.
        ApiClient.getJson(context, "/user/followers?count=15" + (if (userId != -1L) "&user_id=$userId" else "") +
                (if (maxId > 0L) "&max_id=$maxId" else ""), { it: String ->

            var userInfo: ArrayList<AuthorInfo>? = null

            try {
                val type = object : TypeToken<java.util.ArrayList<AuthorInfo>>() {}.type
                userInfo = gson.fromJson(it, type)
            } catch (ignored: Throwable) {
            }

            if (userInfo != null && maxId == 0L) cacheStore.put("user_followers_$userId", it, 180)
            ok(userInfo ?: ArrayList())

        }, no)
    }

    /**
     * 关注列表，userId 为 -1 时获取当前登录用户信息，否则获取指定用户信息
     */
    fun fetchFollowings(context: Context, userId: Long, refresh: Boolean, ok: (ArrayList<AuthorInfo>) -> Unit, no: (Pair<Int?, String>) -> Unit, maxId: Long = 0L) {

        // Same flow as fetchFollowers, with "user_following_$userId" keys; -1 again means the
        // signed-in user.
        val cacheStore = CacheStore.getInstance(context)

        if (!refresh && maxId == 0L) {
            val cache = cacheStore["user_following_$userId"]
            var cacheData: ArrayList<AuthorInfo>? = null
            try {
                val type = object : TypeToken<ArrayList<AuthorInfo>>() {}.type
                cacheData = gson.fromJson(cache, type)
            } catch (ignored: Throwable) {
            }

            if (cacheData != null) {
                ok(cacheData)
                return
            }
        }

        ApiClient.getJson(context, "/user/followings?count=15" + (if (userId != -1L) "&user_id=$userId" else "") +
                (if (maxId > 0L) "&max_id=$maxId" else ""), {

            var userInfo: ArrayList<AuthorInfo>? = null

            try {
                val type = object : TypeToken<java.util.ArrayList<AuthorInfo>>() {}.type
                userInfo = gson.fromJson(it, type)
            } catch (ignored: Throwable) {
            }

            // Only a parsed first page is cached, so paging further never changes the stored list.
            if (userInfo != null && maxId == 0L) cacheStore.put("user_following_$userId", it, 180)
            ok(userInfo ?: ArrayList())

        }, no)
    }


}
