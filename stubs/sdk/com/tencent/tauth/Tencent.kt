// Stand-in for the Tencent QQ SDK's com.tencent.tauth.Tencent (not served by any registry): sign-in and share with no
// QQ app and no network. login hands the listener {ret, openid, access_token}, hashed from the app id, the package and
// the scope; shareToQQ reports completion; onActivityResultData hands a QQ result (request 11101 sign-in or 10103
// share; RESULT_OK with an optional "key_response" JSON extra, else cancel) on to the listener.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject
import java.security.MessageDigest

class Tencent private constructor(private val appId: String) {

    fun isSupportSSOLogin(activity: Activity) = true

    fun isSessionValid() = openId != null

    fun logout(context: Context) { openId = null }

    fun login(activity: Activity, scope: String, listener: IUiListener): Int {
        val id = hash("$appId:${activity.packageName}")
        openId = id
        listener.onComplete(JSONObject().put("ret", 0).put("openid", id).put("access_token", hash("$id:$scope")))
        return 0
    }

    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener) {
        listener.onComplete(JSONObject().put("ret", 0))
    }

    companion object {
        private var openId: String? = null

        fun createInstance(appId: String, context: Context) = Tencent(appId)

        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean {
            if (requestCode != 11101 && requestCode != 10103 || listener == null) return false
            if (resultCode != Activity.RESULT_OK) listener.onCancel()
            else listener.onComplete(JSONObject(data?.getStringExtra("key_response") ?: "{\"ret\":0}"))
            return true
        }

        private fun hash(s: String) =
            MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02X".format(it) }
    }
}
