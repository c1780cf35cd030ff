package com.brinonia.app.api

import android.content.Context
import com.brinonia.app.models.VersionRes
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils
import com.google.gson.Gson

/**
 * 版本检查（GET /version）与更新提示
 */
object VersionDialogs {

    /**
     * success gets null when the answer can't be read; silent shows nothing on error.
     */
    fun fetchVersion(context: Context, silent: Boolean, success: (VersionRes?) -> Unit, error: (Pair<Int?, String>) -> Unit) {
        ApiClient.getJson(context, "/version", {
            success(try {
                Gson().fromJson(it, VersionRes::class.java)
            } catch (e: Throwable) {
                null
            })
        }, {
            if (!silent) DialogUtils.handleErrorCode(context, it.first)
            error(it)
        })
    }

    /**
     * Any way of closing other than "立即更新" exits.
     */
    fun showForceUpdateDialog(context: Context, res: VersionRes, onUpdate: () -> Unit, onExit: () -> Unit) {
        show(context, res, "退出", onUpdate, onExit)
    }

    /**
     * Any way of closing other than "立即更新" skips.
     */
    fun showOptionalUpdateDialog(context: Context, res: VersionRes, onUpdate: () -> Unit, onSkip: () -> Unit) {
        show(context, res, "以后再说", onUpdate, onSkip)
    }

    private fun show(context: Context, res: VersionRes, no: String, onUpdate: () -> Unit, other: () -> Unit) {
        DialogUtils.showAlertDialog(context, res.changelog, "发现新版本 ${res.version_name}", "立即更新", no) {
            if (it == true) onUpdate() else other()
        }
    }
}
