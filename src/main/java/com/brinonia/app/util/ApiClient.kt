/*
 * Sends authenticated HTTP requests with Fuel to the API base URL plus "/v1" and the given path,
 * unwraps the server's JSON envelope with Gson, and reports through ok/no callbacks. Every method
 * except headJson reacts to a first 401 by calling refreshToken and then calling itself once more
 * with alreadyRefresh = true. Concurrent refreshes are merged through the shared refreshing flag
 * and refreshSubject, so one refresh request serves all waiting callers. When no refresh token is
 * stored, or the refresh fails with 403, stored tokens and cache are cleared and AuthActivity is
 * started, guarded by expiredNotified so this happens once.
 */
package com.brinonia.app.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.brinonia.app.models.AuthRes
import com.brinonia.app.models.Response
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.util.CommonUtils.logInfo
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.AsyncSubject

/**
 * 接口请求
 */
object ApiClient {
    /**
     * token过期提示
     */
    var expiredNotified = false
    /**
     * True from the moment refreshToken posts a refresh request until its response is handled;
     * while true, further callers join refreshSubject instead of posting a second refresh.
     */
    private var refreshing = false
    /**
     * Created for each refresh and set back to null after it emits; an AsyncSubject delivers only
     * its last value and only on completion, so subscribers that join late still receive the
     * single result code, 200 on success.
     */
    private var refreshSubject: AsyncSubject<Int>? = null
    /**
     * One Gson instance serves for request bodies, for envelope parsing and for re-serialising
     * envelope data.
     */
    private val gson = Gson()

    /**
     * 获取图片信息
     */
    fun loadImage(context: Context?, url: String, ok: (Bitmap) -> Unit, no: (Pair<Int?, String>) -> Unit, alreadyRefresh: Boolean = false) {
        // The path is appended directly after "/v1", so a url such as "/avatar/1" gives
        // ".../v1/avatar/1".
        val request = Fuel.get("${CommonUtils.getApiBaseUrl()}/v1$url")
        // The stored token already carries the "Bearer " prefix added in refreshToken, so it is
        // sent as the header value unchanged.
        request.header(Pair("Authorization", PrefsStore.getString(context, "token")))
        request.response { _, _, result: Result<ByteArray, FuelError> ->
            when (result) {
                is Result.Success -> {
                    val bytes = result.get()
                    // decodeByteArray returns null for bytes that are not a decodable image; that
                    // case is reported to no() as 99998 with an empty message.
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (bitmap != null) ok(bitmap) else no(Pair(99998, ""))
                }
                is Result.Failure -> {
                    val ex = result.getException()
                    CommonUtils.logInfo("HttpGetError:$url -> $ex")
                    // Only a 401 on the first attempt leads to a refresh; the retry passes
                    // alreadyRefresh = true, so a second 401 goes to no() instead of refreshing
                    // again.
                    if (ex.response.statusCode == 401 && !alreadyRefresh) {
                        // The value received is the refresh result code: 200 means new tokens were
                        // handled and the retry reads the token again, while any other code is
                        // passed on; an error from the Observable, such as a missing refresh
                        // token, is reported as 99999.
                        refreshToken(context).subscribe(Consumer {
                            if (it != 200) {
                                no(Pair(it, ""))
                            } else {
                                loadImage(context, url, ok, no, true)
                            }
                        }, Consumer {
                            no(Pair(99999, ""))
                        })
                    } else {
                        no(Pair(ex.response.statusCode, ""))
                    }
                }
            }
        }
    }

    /**
     * 获取数据
     */
    fun getJson(context: Context?, url: String, ok: (String) -> Unit, no: (Pair<Int?, String>) -> Unit, alreadyRefresh: Boolean = false) {
        val request = Fuel.get("${CommonUtils.getApiBaseUrl()}/v1$url")
        request.header(Pair("Authorization", PrefsStore.getString(context, "token")))
        request.responseString { _, _, result: Result<String, FuelError> ->
            when (result) {
                is Result.Success -> {
                    val data = result.get()
                    logInfo("HttpGet:$url -> $data")
                    // fromJson returns null for an empty body and throws on malformed text; both
                    // fall back to a default Response, so the outcome then depends on that
                    // object's status.
                    val response = try {
                        gson.fromJson(data, Response::class.java) ?: Response()
                    } catch (ex: Throwable) {
                        Response()
                    }
                    if (response.status == "success") {
                        // Only status "success" counts; data is turned back into a JSON string so
                        // each caller parses it into its own type.
                        ok(gson.toJson(response.data))
                    } else {
                        // error_msg is passed only when the decimal text of error_code contains
                        // the digit 2, e.g. 20013 passes the message and 10013 passes ""; a null
                        // code becomes "null" and passes "".
                        no(Pair(response.error_code, if (response.error_code.toString().contains("2")) response.error_msg else ""))
                    }
                }
                is Result.Failure -> {
                    val ex = result.getException()
                    logInfo("HttpGetError:$url -> $ex")
                    if (ex.response.statusCode == 401 && !alreadyRefresh) {
                        refreshToken(context).subscribe(Consumer {
                            if (it != 200) {
                                no(Pair(it, ""))
                            } else {
                                getJson(context, url, ok, no, true)
                            }
                        }, Consumer {
                            no(Pair(99999, ""))
                        })
                    } else {
                        no(Pair(ex.response.statusCode, ""))
                    }
                }
            }
        }
    }

    /**
     * 提交数据
     */
    fun postJson(context: Context, url: String, data: Map<String, Any?>?, ok: (String) -> Unit, no: (Pair<Int?, String>) -> Unit, alreadyRefresh: Boolean = false) {
        val request = Fuel.post("${CommonUtils.getApiBaseUrl()}/v1$url")
        request.header(Pair("Content-Type", "application/json"), Pair("Authorization", PrefsStore.getString(context, "token")))
        // Gson serialises a null map as the text "null", which is then sent as the body.
        request.body(gson.toJson(data))
        request.responseString { _, _, result: Result<String, FuelError> ->
            when (result) {
                is Result.Success -> {
                    val json = result.get()
                    logInfo("HttpPost:$url -> $json")
                    val response = try {
                        gson.fromJson(json, Response::class.java) ?: Response()
                    } catch (ex: Throwable) {
                        Response()
                    }
                    if (response.status == "success") {
                        ok(gson.toJson(response.data))
                    } else {
                        no(Pair(response.error_code, if (response.error_code.toString().contains("2")) response.error_msg else ""))
                    }
                }
                is Result.Failure -> {
                    val ex = result.getException()
                    logInfo("HttpPostError:$url -> $ex")
                    if (ex.response.statusCode == 401 && !alreadyRefresh) {
                        refreshToken(context).subscribe(Consumer {
                            if (it != 200) {
                                no(Pair(it, ""))
                            } else {
                                // The retry reuses the same data map and callbacks, with
                                // alreadyRefresh set so it can refresh at most once.
                                postJson(context, url, data, ok, no, true)
                            }
                        }, Consumer {
                            no(Pair(99999, ""))
                        })
                    } else {
                        no(Pair(ex.response.statusCode, ""))
                    }
                }
            }
        }
    }

    /**
     * 更新数据
     */
    fun putJson(context: Context?, url: String, data: Map<String, Any?>, ok: (String) -> Unit, no: (Pair<Int?, String>) -> Unit, alreadyRefresh: Boolean = false) {
        val request = Fuel.put("${CommonUtils.getApiBaseUrl()}/v1$url")
        // Content-Type marks the Gson body as JSON; the Authorization header is set in the same
        // call.
        request.header(Pair("Content-Type", "application/json"), Pair("Authorization", PrefsStore.getString(context, "token")))
        request.body(gson.toJson(data))
        request.responseString { _, _, result: Result<String, FuelError> ->
            when (result) {
                is Result.Success -> {
                    val json = result.get()
                    logInfo("HttpPut:$url -> $json")
                    val response = try {
                        gson.fromJson(json, Response::class.java) ?: Response()
                    } catch (ex: Throwable) {
                        Response()
                    }

                    if (response.status == "success") {
                        ok(gson.toJson(response.data))
                    } else {
                        no(Pair(response.error_code, if (response.error_code.toString().contains("2")) response.error_msg else ""))
                    }
                }
                is Result.Failure -> {
                    val ex = result.getException()
                    logInfo("HttpPutError:$url -> $ex")
                    if (ex.response.statusCode == 401 && !alreadyRefresh) {
                        refreshToken(context).subscribe(Consumer {
                            if (it != 200) {
                                no(Pair(it, ""))
                            } else {
                                // The same data map is sent again after a successful refresh.
                                putJson(context, url, data, ok, no, true)
                            }
                        }, Consumer {
                            no(Pair(99999, ""))
                        })
                    } else {
                        no(Pair(ex.response.statusCode, ""))
                    }
                }
            }
        }
    }

    /**
     * 上传表单和文件
     */
    fun postForm(context: Context?, url: String, params: List<Pair<String, Any>>, file: List<DataPart>, ok: (String) -> Unit, no: (Pair<Int?, String>) -> Unit, alreadyRefresh: Boolean = false) {
        // params become form fields of a multipart POST; the files are added as further parts
        // below.
        val request = Fuel.upload("${CommonUtils.getApiBaseUrl()}/v1$url", Method.POST, params)
        request.header(Pair("Authorization", PrefsStore.getString(context, "token")))
        // Connect and read timeouts are both 30 000 ms for this upload.
        request.timeout(30 * 1000)
        request.timeoutRead(30 * 1000)
        // Each DataPart in the list becomes one part; an empty list adds no file parts.
        request.add(*file.toTypedArray())
        request.responseString { _, _, result: Result<String, FuelError> ->
            when (result) {
                is Result.Success -> {
                    val json = result.get()
                    logInfo("HttpPostForm:$url -> $json")
                    val response = try {
                        gson.fromJson(json, Response::class.java) ?: Response()
                    } catch (ex: Throwable) {
                        Response()
                    }
                    if (response.status == "success") {
                        ok(gson.toJson(response.data))
                    } else {
                        no(Pair(response.error_code, if (response.error_code.toString().contains("2")) response.error_msg else ""))
                    }
                }
                is Result.Failure -> {
                    val ex = result.getException()
                    logInfo("HttpPostFormError:$url -> $ex")
                    if (ex.response.statusCode == 401 && !alreadyRefresh) {
                        refreshToken(context).subscribe(Consumer {
                            if (it != 200) {
                                no(Pair(it, ""))
                            } else {
                                // The retry sends the same params and DataPart list again.
                                postForm(context, url, params, file, ok, no, true)
                            }
                        }, Consumer {
                            no(Pair(99999, ""))
                        })
                    } else {
                        no(Pair(ex.response.statusCode, ""))
                    }
                }
            }
        }
    }

    /**
     * 删除数据
     */
    fun deleteJson(context: Context?, url: String, ok: (String) -> Unit, no: (Pair<Int?, String>) -> Unit, alreadyRefresh: Boolean = false) {
        // A DELETE carries no body here; only the path and the Authorization header identify the
        // target.
        val request = Fuel.delete("${CommonUtils.getApiBaseUrl()}/v1$url")
        request.header(Pair("Authorization", PrefsStore.getString(context, "token")))
        request.responseString { _, _, result: Result<String, FuelError> ->
            when (result) {
                is Result.Success -> {
                    val data = result.get()
                    logInfo("HttpDelete:$url -> $data")
                    val response = try {
                        gson.fromJson(data, Response::class.java) ?: Response()
                    } catch (ex: Throwable) {
                        Response()
                    }
                    if (response.status == "success") {
                        ok(gson.toJson(response.data))
                    } else {
                        no(Pair(response.error_code, if (response.error_code.toString().contains("2")) response.error_msg else ""))
                    }
                }
                is Result.Failure -> {
                    val ex = result.getException()
                    logInfo("HttpDeleteError:$url -> $ex")
                    if (ex.response.statusCode == 401 && !alreadyRefresh) {
                        refreshToken(context).subscribe(Consumer {
                            if (it != 200) {
                                no(Pair(it, ""))
                            } else {
                                deleteJson(context, url, ok, no, true)
                            }
                        }, Consumer {
                            no(Pair(99999, ""))
                        })
                    } else {
                        no(Pair(ex.response.statusCode, ""))
                    }
                }
            }
        }
    }

    /**
     * 判断接口是否可用
     */
    fun headJson(url: String, data: List<Pair<String, Any>>, ok: (Boolean) -> Unit, no: (Pair<Int?, String>) -> Unit) {
        // Unlike the other calls, this sends no Authorization header and never refreshes; the
        // pairs in data are passed to Fuel as request parameters.
        Fuel.head("${CommonUtils.getApiBaseUrl()}/v1$url", data).responseString { _, response, result: Result<String, FuelError> ->
            when (result) {
                is Result.Success -> {
                    val data = result.get()
                    logInfo("HttpHead:$url -> $data")
                    // For a HEAD request the body is normally empty. The outcome depends only on
                    // the status code: 200 reports true and any other code, such as 204, is reported to no().
                    if (response.statusCode == 200) {
                        ok(true)
                    } else {
                        no(Pair(response.statusCode, ""))
                    }
                }
                is Result.Failure -> {
                    val ex = result.getException()
                    logInfo("HttpHeadError:$url -> $ex")
                    // Every failure, a 401 included, goes straight to no() with its status code.
                    no(Pair(ex.response.statusCode, ""))
                }
            }
        }
    }

    /**
     * 刷新token，刷新进行中时后来的请求共用同一次刷新结果
     */
    private fun refreshToken(context: Context?): Observable<Int> {
        // An empty refresh token means no session can be renewed, so the user is sent to sign in.
        val refreshToken = PrefsStore.getString(context, "refresh_token")
        if (refreshToken.isEmpty()) {
            logInfo("HttpRefresh -> Not auth")
            // Only the first caller while expiredNotified is false shows the toast and starts
            // AuthActivity; nothing in this object sets it back to false.
            if (!expiredNotified) {
                expiredNotified = true
                DialogUtils.showToast(context, "登录已过期，请重新登录")
                // context!! throws when the context is null, so this path needs a real context.
                CacheStore.getInstance(context!!).clearAll()
                PrefsStore.clearTokens(context)
                val intent = Intent(context, AuthActivity::class.java)
                // NEW_TASK allows starting the activity from a non-activity context, and
                // CLEAR_TASK with it removes the existing task so Back does not return to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context.startActivity(intent)
            }
            // Callers receive this through their error consumer and report 99999.
            return Observable.error(Throwable("401"))
        }
        // While a refresh is in flight, this caller subscribes to the same subject instead of
        // posting a second refresh.
        if (refreshing) {
            logInfo("HttpRefresh -> Join refresh")
            return refreshSubject
                ?: Observable.error(Throwable("99999"))
        }
        // The flag and subject are set before the request starts, so a caller arriving before the
        // response finds the subject to join.
        refreshing = true
        refreshSubject = AsyncSubject.create()
        logInfo("HttpRefresh -> Create refresh")
        // The refresh request carries no Authorization header; it sends the refresh token, the
        // fixed source "Android" and the stored device value.
        val request = Fuel.post("${CommonUtils.getApiBaseUrl()}/v1/refresh_token")
        request.header(Pair("Content-Type", "application/json"))
        val refreshData = mapOf(
            Pair("refresh_token", refreshToken),
            Pair("source", "Android"),
            Pair("device", PrefsStore.getString(context, "device"))
        )
        request.body(gson.toJson(refreshData))
        request.responseString { _, _, result: Result<String, FuelError> ->
            when (result) {
                is Result.Success -> {
                    val output = result.get()
                    logInfo("HttpRefresh -> response received")
                    val response = try {
                        gson.fromJson(output, Response::class.java) ?: Response()
                    } catch (ex: Throwable) {
                        Response()
                    }
                    if (response.status == "success") {
                        var tokenRes: AuthRes? = null
                        try {
                            // data is re-serialised and parsed as AuthRes; if parsing fails
                            // tokenRes stays null and nothing is saved, and the 200 below is sent
                            // either way.
                            tokenRes = gson.fromJson(gson.toJson(response.data), AuthRes::class.java)
                        } catch (ex: Throwable) {

                        }
                        tokenRes?.let {
                            // The access token is stored with its "Bearer " prefix, so the request
                            // methods can send the header value unchanged.
                            PrefsStore.saveString(context, "token", "Bearer ${it.token}")
                            PrefsStore.saveString(context, "refresh_token", it.refresh_token)
                        }
                        // refreshing is cleared and the subject set to null after completion, so
                        // the next 401 starts a fresh refresh instead of joining a finished one.
                        refreshing = false
                        refreshSubject?.onNext(200)
                        refreshSubject?.onComplete()
                        refreshSubject = null
                    } else {
                        refreshing = false
                        // The envelope's error_code goes to waiters; any value other than 200
                        // makes them report it without retrying.
                        refreshSubject?.onNext(response.error_code)
                        refreshSubject?.onComplete()
                        refreshSubject = null
                    }
                }
                is Result.Failure -> {
                    val ex = result.getException()
                    logInfo("HttpRefreshError -> $ex")
                    // Any transport failure of the refresh clears cache and tokens, whatever its
                    // status code.
                    CacheStore.getInstance(context!!).clearAll()
                    PrefsStore.clearTokens(context)
                    // Only a 403, and only while no expiry has been announced yet, shows the toast
                    // and opens AuthActivity.
                    if (ex.response.statusCode == 403 && !expiredNotified) {
                        expiredNotified = true
                        refreshing = false
                        DialogUtils.showToast(context, "登录已过期，请重新登录")
                        CacheStore.getInstance(context!!).clearAll()
                        PrefsStore.clearTokens(context)
                        val intent = Intent(context, AuthActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        context.startActivity(intent)
                        PrefsStore.clearTokens(context)
                    }
                    refreshing = false
                    // Waiters receive the HTTP status code of the refresh response. That code is
                    // not 200, so no retry happens.
                    refreshSubject?.onNext(ex.response.statusCode)
                    refreshSubject?.onComplete()
                    refreshSubject = null
                }
            }
        }
        // Returns the subject created above; the fallback error applies only if the response
        // handler has already set it to null.
        return refreshSubject
            ?: Observable.error(Throwable("99999"))
    }

}
