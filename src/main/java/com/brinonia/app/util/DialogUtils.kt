/*
 * Builds and shows the app's dialogs and toasts from one shared object. Bottom sheets are inflated
 * into a BottomSheetDialog whose sheet container is made transparent. Centered dialogs come from
 * createCenteredDialog, which inflates the layout and shows the dialog before returning it, so
 * callers look up views and attach listeners on a dialog that is already visible. showToast keeps
 * the last toast in lastToast so a new message replaces the old one. showImageBrowse chains the
 * image browser, a bottom selector and either sharing or a Glide download that shows a loading
 * dialog while it runs.
 */
package com.brinonia.app.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.support.annotation.LayoutRes
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.brinonia.app.R
import com.brinonia.app.components.BottomSelector
import com.brinonia.app.models.BrowseDetail
import com.fenmetro.hmage.HmageConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

object DialogUtils {
    /**
     * Only showToast reads and writes this. Each call cancels the previous toast before showing a
     * new one. showPermissionToast bypasses it, so its toast is never cancelled by a later
     * showToast.
     */
    private var lastToast: Toast? = null

    // 质押
    @SuppressLint("SetTextI18n")
    fun showLockUnlockDialog(
        context: Context,
        mode: Int,
        balance: String,
        callback: (value: String) -> Unit
    ) {
        // A mode of 0 selects the lock texts, and any other value selects the unlock texts. The
        // balance is shown with the EDS suffix and is also the upper bound checked while typing.
        // Confirm passes the raw input text to the callback and leaves the sheet open. Cancel and
        // the close icon both dismiss it.
        val dialog = BottomSheetDialog(context)
        val view = View.inflate(context, R.layout.dialog_coin, null)
        dialog.setContentView(view)
        (view.parent as View)
            .setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        // These lookups work only after setContentView, and each result is nullable, so every use
        // below is a safe call.
        val close = dialog.findViewById<ImageView>(R.id.iv_close)
        val title = dialog.findViewById<TextView>(R.id.tv_title)
        val mEds = dialog.findViewById<TextView>(R.id.tv_current_num)
        val mLocked = dialog.findViewById<TextView>(R.id.tv_locked)
        val input = dialog.findViewById<EditText>(R.id.ev_content)
        val mNotice = dialog.findViewById<TextView>(R.id.tv_notice)
        val cancel = dialog.findViewById<TextView>(R.id.tv_cancel)
        val confirm = dialog.findViewById<TextView>(R.id.tv_submit)
        mEds?.text = "${balance}EDS"
        if (mode == 0) {
            title?.text = "锁仓"
            mLocked?.text = "锁仓"
            input?.hint = "请填写锁仓数目"
            mNotice?.text =
                "锁仓说明：\n1.锁仓数决定了锁仓权重，锁仓数越多，锁仓权重越大，个人在\n社区的影响力越大。\n2.个人影响力权重=50%的锁仓权重+25%净赞权重+25%预测权\n重。\n3.个人影响力权重值不为0时，才可获得各类系统奖励，个人影\n响力权重值越大，获得的奖励金额越多。\n4.用户获得的系统奖励自动锁仓。"
        } else {
            title?.text = "解锁"
            mLocked?.text = "解锁"
            input?.hint = "请填写解锁数目"
            mNotice?.text =
                "解锁说明：\n1.解锁期13周，从用户触发解锁的第二个自然日开始计算。\n2.解锁额度按13周等比例整数释放，未被除尽的余数在最后一周\n释放。\n3.一旦开始解锁，则所有待解锁部分不计入锁仓权重计算。\n4.可随时停止解锁，未被解锁的额度，在第二个自然日计入锁仓\n数。\n5.已完成解锁的额度会直接划入可提现中。\n6.单次解锁额度不可超过当前锁仓数。"
        }
        // Empty input uses 12sp regular text, and any input uses 15sp bold. A number above the
        // balance only raises a toast; the text is kept. For example, with balance "100", typing
        // "150" shows the warning. Typing "abc" gives null from toFloatOrNull, so no warning
        // appears.
        input?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                val length = input.text.length
                if (length > 0) {
                    input.textSize = 15F
                    input.typeface = Typeface.DEFAULT_BOLD
                } else {
                    input.textSize = 12F
                    input.typeface = Typeface.DEFAULT
                }
                if (input.text.toString().isNotEmpty()) {
                    // Whenever the input parses as a number, balance must parse as a float,
                    // otherwise toFloat throws here.
                    if (input.text.toString().toFloatOrNull()?.let { it > balance.toFloat() } == true)
                        showToast(context, "超过最大值")
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
        confirm?.setOnClickListener {
            callback.invoke(input?.text.toString())
        }
        cancel?.setOnClickListener {
            dialog.dismiss()
        }
        close?.setOnClickListener {
            dialog.dismiss()
        }
        // When the sheet is shown, it is forced to STATE_EXPANDED through the support library's
        // design_bottom_sheet container. Without this, a tall layout would first open at the
        // collapsed peek height.
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val parentLayout = bottomSheetDialog.findViewById<FrameLayout>(
                android.support.design.R.id.design_bottom_sheet
            )
            BottomSheetBehavior.from(parentLayout!!).state = BottomSheetBehavior.STATE_EXPANDED
        }
        dialog.window?.setDimAmount(0.35f)
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_bottom_dialog)
    }

    /**
     * Cancelling the previous toast first means rapid messages replace each other instead of
     * queueing. The `!!` cannot fail because the property was assigned on the line above. The
     * returned toast is the one now showing.
     */
    fun showToast(context: Context?, msg: String?): Toast {
        lastToast?.cancel()
        lastToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        lastToast?.show()
        return lastToast!!
    }

    /**
     * On API levels above 22 this builds a plain Dialog; otherwise it uses an AlertDialog built
     * with the view. The dialog is shown before it is returned. Callers use the non-null
     * findViewById results directly, so each layout passed in must contain the ids they look up.
     */
    private fun createCenteredDialog(context: Context, @LayoutRes layout: Int): Dialog {
        val view = View.inflate(context, layout, null)
        val dialog = if (Build.VERSION.SDK_INT > 22) {
            Dialog(context).apply {
                setContentView(view)
                create()
            }
        } else {
            val builder = AlertDialog.Builder(context)
            builder.setView(view)
            builder.create()
        }
        dialog.window?.setDimAmount(0.35f)
        dialog.show()
        // The background drawable is applied to the window after show(), matching the bottom sheet
        // methods.
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_bottom_dialog)
        return dialog
    }


    /**
     * The callback receives the index of the tapped option: 0 copy, 1 save, 2 send, 3 share,
     * following the array order. Tapping an option does not dismiss the sheet.
     */
    fun showOptionsDialog(context: Context, img: Bitmap, callback: (Int) -> Unit) {
        val dialog = BottomSheetDialog(context)
        val view = View.inflate(context, R.layout.dialog_options, null)
        dialog.setContentView(view)
        (view.parent as View)
            .setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        val options = arrayOf<TextView?>(
            dialog.findViewById(R.id.tv_copy),
            dialog.findViewById(R.id.tv_save),
            dialog.findViewById(R.id.tv_send),
            dialog.findViewById(R.id.tv_share)
        )
        options.forEachIndexed { i, op ->
            op?.setOnClickListener {
                callback(i)
            }
        }
        dialog.window?.setDimAmount(0.35f)
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_bottom_dialog)
    }

    /**
     * When detail is null, the layout's own texts stay. When it is present, vote_result must be
     * non-null.
     */
    fun showVoteDetailDialog(context: Context, detail: BrowseDetail?) {
        val dialog = createCenteredDialog(context, R.layout.dialog_vote_detail)
        val close = dialog.findViewById<ImageView>(R.id.iv_close)
        val like = dialog.findViewById<TextView>(R.id.tv_num_like)
        val unlike = dialog.findViewById<TextView>(R.id.tv_num_unlike)
        val votePrice = dialog.findViewById<TextView>(R.id.tv_vote_price)
        val voteMoney = dialog.findViewById<TextView>(R.id.tv_vote_money)
        detail?.let {
            like.text = it.upvote_weight
            unlike.text = it.downvote_weight
            votePrice.text = it.vote_result!!.vote_weight
            voteMoney.text = it.vote_result!!.income.toString()
        }
        close.setOnClickListener { dialog.dismiss() }
    }

    /**
     * Both fields must be filled in, and the address must match the URL pattern; each failure
     * shows a toast and keeps the dialog open. Only a valid pair reaches the callback, after which
     * the dialog closes.
     */
    fun showLinkInputDialog(context: Context, callback: (String, String) -> Unit) {
        val dialog = createCenteredDialog(context, R.layout.dialog_link_input)
        val close = dialog.findViewById<ImageView>(R.id.iv_close)
        val name = dialog.findViewById<EditText>(R.id.ev_name)
        val address = dialog.findViewById<EditText>(R.id.ev_address)
        val confirm = dialog.findViewById<TextView>(R.id.tv_confirm)
        // setLayout is called after the dialog is shown, and it stretches the window to full width
        // with wrap-content height.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        close.setOnClickListener {
            dialog.dismiss()
        }
        confirm.setOnClickListener {
            when {
                name.text.toString().isEmpty() -> {
                    showToast(context, "请填写完整")
                    return@setOnClickListener
                }
                address.text.toString().isEmpty() -> {
                    showToast(context, "请填写完整")
                    return@setOnClickListener
                }
                else -> {
                    val strRegex = ("^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*"
                            + "[-a-zA-Z0-9+&@#/%=~_|]")
                    if (!address.text.toString().matches(Regex(strRegex))) {
                        showToast(context, "请填写正确的链接")
                        return@setOnClickListener
                    }
                }
            }
            callback.invoke(name.text.toString(), address.text.toString())
            dialog.dismiss()
        }
    }

    /**
     * Only the two buttons invoke the callback. OK dismisses first and then reports true, while
     * the other button reports false before dismissing. Closing with back reports nothing, because
     * no dismiss listener is set. disableOutsideCancel stops outside taps only; back still
     * cancels.
     */
    fun showConfirmDialog(
        context: Context,
        title: String,
        ok: String = "确认",
        no: String = "取消",
        disableOutsideCancel: Boolean = true,
        callback: (Boolean) -> Unit
    ) {
        val dialog = createCenteredDialog(context, R.layout.dialog_confirm)
        val mTitle = dialog.findViewById<TextView>(R.id.tv_title)
        val mOk = dialog.findViewById<TextView>(R.id.tv_ok)
        val mNo = dialog.findViewById<TextView>(R.id.tv_no)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        mTitle.text = title
        mOk.text = ok
        mNo.text = no
        if (disableOutsideCancel) {
            dialog.setCanceledOnTouchOutside(false)
        }
        mOk.setOnClickListener {
            dialog.dismiss()
            callback.invoke(true)
        }
        mNo.setOnClickListener {
            callback.invoke(false)
            dialog.dismiss()
        }
    }

    /**
     * Returns an already shown, full-width loading dialog that outside taps cannot close. The
     * caller owns it and must dismiss it.
     */
    fun createEmptyDialog(context: Context): Dialog {
        val dialog = createCenteredDialog(context, R.layout.dialog_loading)
        dialog.findViewById<View>(R.id.loadingAnim)
        dialog.findViewById<View>(R.id.tv_doing)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * Each of body, title, ok and no may be a String, an Int string resource, or anything else,
     * which hides that view. The callback runs from the dismiss listener, so it fires on every
     * dismissal. It reports true or false for the buttons, and null for back or outside-tap
     * dismissals.
     */
    fun showAlertDialog(
        context: Context,
        body: Any,
        title: Any?,
        ok: Any?,
        no: Any?,
        callback: (Boolean?) -> Unit
    ) {
        var result: Boolean? = null
        val dialog = createCenteredDialog(context, R.layout.dialog_pass)
        val mTitle = dialog.findViewById<TextView>(R.id.tv_title)
        val mBody = dialog.findViewById<TextView>(R.id.tv_body)
        val mOk = dialog.findViewById<TextView>(R.id.tv_ok)
        val mNo = dialog.findViewById<TextView>(R.id.tv_no)
        val mLine = dialog.findViewById<View>(R.id.view_line_btn)
        when (body) {
            is String -> mBody.text = body
            is Int -> mBody.setText(body)
            else -> mBody.visibility = View.GONE
        }
        // A null title and any other non-text type follow the same path: the title and its divider
        // line are hidden.
        when (title) {
            is String -> mTitle.text = title
            is Int -> mTitle.setText(title)
            null -> {
                mTitle.visibility = View.GONE
                val line = dialog.findViewById<View>(R.id.dialog_confirm_line_title)
                line.visibility = View.GONE
            }
            else -> {
                mTitle.visibility = View.GONE
                dialog.findViewById<View>(R.id.dialog_confirm_line_title).visibility = View.GONE
            }
        }
        // Hiding either button also hides the divider between the two buttons.
        when (ok) {
            is String -> mOk.text = ok
            is Int -> mOk.setText(ok)
            else -> {
                mOk.visibility = View.GONE
                mLine.visibility = View.GONE
            }
        }
        when (no) {
            is String -> mNo.text = no
            is Int -> mNo.setText(no)
            else -> {
                mNo.visibility = View.GONE
                mLine.visibility = View.GONE
                // The line above the buttons disappears only when both ok and no are missing. For
                // example, ok="OK" with no=null keeps it, while both null hides it.
                if (ok !is String && ok !is Int) dialog.findViewById<View>(R.id.dialog_confirm_line_body).visibility =
                    View.GONE
            }
        }
        mOk.setOnClickListener {
            result = true
            dialog.dismiss()
        }
        mNo.setOnClickListener {
            result = false
            dialog.dismiss()
        }
        dialog.setOnDismissListener {
            callback.invoke(result)
        }
    }

    /**
     * 针对特定错误做特殊处理
     */
    fun handleErrorCode(context: Context?, code: Int?): Boolean {
        // A null context counts as handled, so the caller shows nothing. Listed codes return true,
        // some of them with a toast. Any other code, such as 404, returns false so the caller can
        // report it itself.
        if (context == null) return true
        var handled = true
        when (code) {
            // These codes produce no toast but still return true.
            401, 403, 99990 -> {
                // 视为已处理，不提示
            }
            413 -> {
                showToast(context, "选择的文件过大")
            }
            500 -> {
                showToast(context, "Oops..服务器可能出了点问题")
            }
            99996 -> {
                showToast(context, "未找到服务")
            }
            99997 -> {
                showToast(context, "错误的请求")
            }
            99998 -> {
                showToast(context, "数据解析错误")
            }
            99999 -> {
                showToast(context, "Oops..发生了未知问题")
            }
            99994 -> {
                showToast(context, "Oops..网络好像出了点问题")
            }
            99995 -> {
                showToast(context, "Oops..服务器可能出了点问题")
            }
            else -> handled = false
        }
        return handled
    }


    /**
     * 友好的提示某个权限未开启
     */
    fun showPermissionToast(context: Context?, permission: String) {
        // Any permission not listed gives an empty name, and the sentence is still shown.
        val name = when (permission) {
            Manifest.permission.CAMERA -> {
                "相机"
            }
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                "读取文件"
            }
            Manifest.permission.READ_EXTERNAL_STORAGE -> {
                "读取文件"
            }
            else -> ""
        }
        val msg = "该操作需要${name}权限，请到手机授权管理处允许以正常使用"
        // This uses Toast directly, so it neither cancels nor is cancelled by showToast.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * 加载动画，[timeout] 毫秒后自动关闭
     */
    fun showLoadingDialog(context: Context, msg: String = "", timeout: Long? = 10000): Dialog {
        // The dialog cannot be cancelled by the user. A positive timeout (default 10000 ms) starts
        // a GlobalScope coroutine on Main that dismisses the dialog after the delay, but only if
        // it is still showing. A null or non-positive timeout leaves dismissal entirely to the
        // caller.
        val dialog = createCenteredDialog(context, R.layout.dialog_loading_v2)
        val tv = dialog.findViewById<TextView>(R.id.dialog_loading_text)
        tv.text = msg
        dialog.setCancelable(false)
        timeout?.let {
            if (timeout > 0) {
                GlobalScope.launch(Dispatchers.Main) {
                    delay(timeout)
                    if (dialog.isShowing) dialog.dismiss()
                }
            }
        }
        return dialog
    }

    /**
     * 统一的图片浏览器调取方法
     */
    fun showImageBrowse(
        context: Context,
        manager: FragmentManager,
        list: ArrayList<String>,
        index: Int,
        snaps: ArrayList<String> = ArrayList()
    ) {
        // When openBrowser returns null, nothing is wired. Otherwise each image action opens a
        // selector whose ids 0 and 1 pick sharing or saving for that image's src.
        HmageConfig.openBrowser(manager, list, index, snaps)?.let { fragment ->
            fragment.setOnImageAction { src, _ ->
                val pop = arrayOf(
                    BottomSelector.Selection(0, "分享到微信"),
                    BottomSelector.Selection(1, "保存到本地")
                )
                BottomSelector.show(manager, pop) {
                    when (it) {
                        0 -> {
                            // This loading dialog has the default 10-second timeout. It can
                            // therefore close before sharing finishes; the share callback
                            // dismisses it again and toasts on failure.
                            val dialog = showLoadingDialog(context)
                            ShareHelper.shareImage(context, src) { success ->
                                dialog.dismiss()
                                if (!success) showToast(context, "分享失败")
                            }
                        }
                        1 -> {
                            val dialog = showLoadingDialog(context, "正在保存至本地")
                            // submit() runs the download without a view target. The result arrives
                            // only through this listener.
                            Glide.with(context).asFile()
                                .load(src)
                                .listener(object : RequestListener<File> {
                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<File>?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        dialog.dismiss()
                                        showToast(context, "保存失败")
                                        // Returning false leaves Glide's normal failure handling
                                        // in place after the dialog is closed.
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: File?,
                                        model: Any?,
                                        target: Target<File>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        // A null file is reported as a failure. Otherwise saving
                                        // runs in a GlobalScope coroutine on the default
                                        // dispatcher, and the toast and dismissal switch back to
                                        // Main.
                                        if (resource == null) dialog.dismiss().also {
                                            showToast(context, "保存失败")
                                        }
                                        else GlobalScope.launch {
                                            // Only the lowercase and uppercase extensions count,
                                            // so ".Gif" is saved as a non-GIF. The file name comes
                                            // from CommonUtils.md5 of src, so the same URL always
                                            // yields the same name.
                                            val isGif = src.endsWith(".gif") || src.endsWith(".GIF")
                                            val path = ImageUtils.saveToAlbum(
                                                context, CommonUtils.md5(src), resource, isGif
                                            )
                                            if (path.isNullOrEmpty()) withContext(Dispatchers.Main) {
                                                showToast(context, "保存失败")
                                                dialog.dismiss()
                                            }
                                            else withContext(Dispatchers.Main) {
                                                showToast(context, "已保存至相册")
                                                dialog.dismiss()
                                            }
                                        }
                                        // Returning false lets Glide go on delivering the file as
                                        // usual; the save proceeds independently in the coroutine.
                                        return false
                                    }
                                }).submit()
                        }
                    }
                }
            }
        }
    }
}
