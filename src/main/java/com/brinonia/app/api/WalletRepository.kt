/*
 * Fetches wallet data (transactions, withdraw details, account, lock and unlock pages, assets,
 * deposit info and rewards) from server endpoints through ApiClient.getJson, and parses each JSON
 * body with one shared Gson instance. Methods that cache read CacheStore first and hand a stored
 * value straight to ok unless forceRefresh is set, or unless a later page is asked for. Otherwise
 * they request the data, store the raw body under a key with a lifetime, and deliver the parsed
 * value. A parse failure never reaches no: it becomes the cached value or an empty default. Only
 * request errors are forwarded to no unchanged.
 */
package com.brinonia.app.api

import android.content.Context
import com.brinonia.app.models.AddressData
import com.brinonia.app.models.Asset
import com.brinonia.app.models.WalletAccount
import com.brinonia.app.models.WalletLock
import com.brinonia.app.models.WalletReward
import com.brinonia.app.models.WalletRewardParams
import com.brinonia.app.models.WalletTx
import com.brinonia.app.models.WalletUnlock
import com.brinonia.app.models.WalletWithdrawDetail
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CacheStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object WalletRepository {
    /**
     * One Gson instance serves every method here, for reading cached strings and for parsing
     * response bodies.
     */
    private val gson = Gson()

    fun fetchTransactions(
        context: Context?,
        forceRefresh: Boolean,
        ok: (ArrayList<WalletTx>) -> Unit,
        no: (Pair<Int?, String>) -> Unit,
        params: WalletRewardParams
    ) {
        // The key embeds the string form of params, so each distinct string form of the filter
        // gets its own cache entry.
        val cacheKey = "wallet_tx_list_${params}"
        // context!! throws when context is null, so every caching method needs a non-null context
        // even though the parameter is nullable.
        val cache = CacheStore.getInstance(context!!)
        val cached = cache.get(cacheKey)
        // Any parse failure yields null, so an unreadable or absent entry is treated as a cache
        // miss rather than an error.
        val cachedList: ArrayList<WalletTx>? = try {
            val type = object : TypeToken<ArrayList<WalletTx>>() {}.type
            gson.fromJson(cached, type)
        } catch (_: Throwable) {
            null
        }
        // With forceRefresh set, the cached list is still kept in cachedList as a fallback for the
        // network path below.
        if (!forceRefresh && cachedList != null) {
            ok(cachedList)
            return
        }
        ApiClient.getJson(
            context,
            "/wallet/user/transactions?type=${params.type}&year=${params.year}&month=${params.month}",
            ok = { body ->
                val list = try {
                    val type = object : TypeToken<ArrayList<WalletTx>>() {}.type
                    gson.fromJson<ArrayList<WalletTx>>(body, type)
                } catch (_: Throwable) {
                    null
                }
                if (list != null) {
                    // Only a body that parses is stored, with lifetime argument 120. If parsing
                    // fails, the earlier cached list is delivered, even on a forced refresh, and
                    // an empty list otherwise, so ok always receives a list.
                    cache.put(cacheKey, body, 120)
                }
                if (list != null) ok(list) else if (cachedList != null) ok(cachedList) else ok(arrayListOf())
            },
            no = { err -> no(err) }
        )
    }

    /**
     * Unlike the other single-object fetches, an unparseable response reaches ok as null, with no
     * fallback to the cached detail.
     */
    fun fetchWithdrawDetail(
        context: Context?,
        forceRefresh: Boolean,
        ok: (WalletWithdrawDetail?) -> Unit,
        no: (Pair<Int?, String>) -> Unit,
        withdrawId: Long
    ) {
        // Each withdrawal id has its own cache entry, for example id 42 gives key
        // "wallet_withdraw_detail_42".
        val cacheKey = "wallet_withdraw_detail_${withdrawId}"
        val cache = CacheStore.getInstance(context!!)
        val cached = cache.get(cacheKey)
        val cachedData: WalletWithdrawDetail? = try {
            gson.fromJson(cached, WalletWithdrawDetail::class.java)
        } catch (_: Throwable) {
            null
        }
        if (!forceRefresh && cachedData != null) {
            ok(cachedData)
            return
        }
        ApiClient.getJson(
            context,
            "/wallet/user/assets/withdraw/${withdrawId}",
            ok = { body ->
                val data = try {
                    gson.fromJson(body, WalletWithdrawDetail::class.java)
                } catch (_: Throwable) {
                    null
                }
                if (data != null) {
                    // The raw body is cached only after it parsed, so a bad response never
                    // replaces a good entry.
                    cache.put(cacheKey, body, 60)
                }
                ok(data)
            },
            no = { err -> no(err) }
        )
    }

    /**
     * Uses one fixed cache key, so there is a single cached account per CacheStore instance.
     */
    fun fetchAccount(
        context: Context?,
        forceRefresh: Boolean,
        ok: (WalletAccount) -> Unit,
        no: (Pair<Int?, String>) -> Unit
    ) {
        val cacheKey = "wallet_account"
        val cache = CacheStore.getInstance(context!!)
        val cached = cache.get(cacheKey)
        val cachedData: WalletAccount? = try {
            gson.fromJson(cached, WalletAccount::class.java)
        } catch (_: Throwable) {
            null
        }
        if (!forceRefresh && cachedData != null) {
            ok(cachedData)
            return
        }
        ApiClient.getJson(
            context,
            "/wallet/user/account",
            ok = { body ->
                val data = try {
                    gson.fromJson(body, WalletAccount::class.java)
                } catch (_: Throwable) {
                    null
                }
                if (data != null) {
                    cache.put(cacheKey, body, 60)
                }
                if (data != null) ok(data) else if (cachedData != null) ok(cachedData) else ok(WalletAccount())
            },
            no = { err -> no(err) }
        )
    }

    /**
     * maxId pages backwards through unlocks. 0 asks for the first page, and a positive value is
     * sent as max_id. For example, maxId 57 requests "?count=10&max_id=57", while 0 requests
     * "?count=10".
     */
    fun fetchUnlocks(
        context: Context?,
        forceRefresh: Boolean,
        ok: (ArrayList<WalletUnlock>) -> Unit,
        no: (Pair<Int?, String>) -> Unit,
        maxId: Long
    ) {
        val cacheKey = "wallet_unlock"
        val cache = CacheStore.getInstance(context!!)
        val cached = cache.get(cacheKey)
        val cachedList: ArrayList<WalletUnlock>? = try {
            val type = object : TypeToken<ArrayList<WalletUnlock>>() {}.type
            gson.fromJson(cached, type)
        } catch (_: Throwable) {
            null
        }
        // The cache holds only the first page, so it is consulted only when maxId is 0. Later
        // pages always go to the network.
        if (!forceRefresh && maxId == 0L && cachedList != null) {
            ok(cachedList)
            return
        }
        ApiClient.getJson(
            context,
            "/wallet/user/assets/unlock?count=10${if (maxId > 0L) "&max_id=${maxId}" else ""}",
            ok = { body ->
                val list = try {
                    val type = object : TypeToken<ArrayList<WalletUnlock>>() {}.type
                    gson.fromJson<ArrayList<WalletUnlock>>(body, type)
                } catch (_: Throwable) {
                    null
                }
                // Only the first page is cached
                if (maxId == 0L) {
                    cache.put(cacheKey, body, 300)
                }
                ok(list ?: arrayListOf())
            },
            no = { err -> no(err) }
        )
    }

    /**
     * Nothing is cached here, and context is non-null in the signature. Each call goes to the
     * network, and a bad body becomes an empty list.
     */
    fun fetchAssets(
        context: Context,
        ok: (ArrayList<Asset>) -> Unit,
        no: (Pair<Int?, String>) -> Unit
    ) {
        ApiClient.getJson(
            context,
            "/wallet/assets",
            ok = { body ->
                val list = try {
                    val type = object : TypeToken<ArrayList<Asset>>() {}.type
                    gson.fromJson<ArrayList<Asset>>(body, type)
                } catch (_: Throwable) {
                    null
                }
                if (list != null) ok(list) else ok(arrayListOf())
            },
            no = { err -> no(err) }
        )
    }

    /**
     * Nothing is cached, and context is passed to ApiClient without a null check. An unparseable
     * body yields a default-constructed AddressData.
     */
    fun fetchDepositInfo(
        context: Context?,
        assetId: Long,
        ok: (AddressData) -> Unit,
        no: (Pair<Int?, String>) -> Unit
    ) {
        ApiClient.getJson(
            context,
            "/wallet/user/assets/deposit_info?asset_id=${assetId}",
            ok = { body ->
                val data = try {
                    gson.fromJson(body, AddressData::class.java)
                } catch (_: Throwable) {
                    null
                }
                ok(data ?: AddressData())
            },
            no = { err -> no(err) }
        )
    }
    /**
     * ok takes Any because the result has two shapes. Without params it is a single year-to-date
     * WalletReward, which is cached. With params it is an ArrayList<WalletReward>. Callers must
     * check the runtime type.
     */
    fun fetchRewards(
        context: Context?,
        forceRefresh: Boolean = false,
        ok: (Any) -> Unit,
        no: (Pair<Int?, String>) -> Unit,
        params: WalletRewardParams? = null
    ) {
        // The parameterless path shares the cache-first scheme of fetchAccount, under key
        // "wallet_reward" with lifetime argument 60.
        if (params == null) {
            val cacheKey = "wallet_reward"
            val cache = CacheStore.getInstance(context!!)
            val cached = cache.get(cacheKey)
            val cachedData: WalletReward? = try {
                gson.fromJson(cached, WalletReward::class.java)
            } catch (_: Throwable) {
                null
            }
            if (!forceRefresh && cachedData != null) {
                ok(cachedData)
                return
            }
            ApiClient.getJson(
                context,
                "/wallet/user/rewards?only_ytd=true",
                ok = { body ->
                    val data = try {
                        gson.fromJson(body, WalletReward::class.java)
                    } catch (_: Throwable) {
                        null
                    }
                    if (data != null) {
                        cache.put(cacheKey, body, 60)
                    }
                    if (data != null) ok(data) else if (cachedData != null) ok(cachedData) else ok(WalletReward())
                },
                no = { err -> no(err) }
            )
        } else {
            // The filtered path never touches the cache and ignores forceRefresh, so every call
            // hits the network.
            ApiClient.getJson(
                context,
                "/wallet/user/rewards?type=${params.type}&year=${params.year}&month=${params.month}",
                ok = { body ->
                    val list = try {
                        val type = object : TypeToken<ArrayList<WalletReward>>() {}.type
                        gson.fromJson<ArrayList<WalletReward>>(body, type)
                    } catch (_: Throwable) {
                        null
                    }
                    if (list != null) ok(list) else ok(arrayListOf<WalletReward>())
                },
                no = { err -> no(err) }
            )
        }
    }

    /**
     * Pages through locks in the same way as fetchUnlocks, with its own key "wallet_lock" and the
     * same first-page-only caching with lifetime argument 300.
     */
    fun fetchLocks(
        context: Context?,
        forceRefresh: Boolean,
        ok: (ArrayList<WalletLock>) -> Unit,
        no: (Pair<Int?, String>) -> Unit,
        maxId: Long
    ) {
        val cacheKey = "wallet_lock"
        val cache = CacheStore.getInstance(context!!)
        val cached = cache.get(cacheKey)
        val cachedList: ArrayList<WalletLock>? = try {
            val type = object : TypeToken<ArrayList<WalletLock>>() {}.type
            gson.fromJson(cached, type)
        } catch (_: Throwable) {
            null
        }
        // A non-zero maxId skips the cache even when forceRefresh is false, because the stored
        // body belongs to the first page.
        if (!forceRefresh && maxId == 0L && cachedList != null) {
            ok(cachedList)
            return
        }
        ApiClient.getJson(
            context,
            "/wallet/user/assets/lock?count=10${if (maxId > 0L) "&max_id=${maxId}" else ""}",
            ok = { body ->
                val list = try {
                    val type = object : TypeToken<ArrayList<WalletLock>>() {}.type
                    gson.fromJson<ArrayList<WalletLock>>(body, type)
                } catch (_: Throwable) {
                    null
                }
                // Only the first page is cached
                if (maxId == 0L) {
                    cache.put(cacheKey, body, 300)
                }
                ok(list ?: arrayListOf())
            },
            no = { err -> no(err) }
        )
    }
}
