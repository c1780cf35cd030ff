/*
 * Shows a comment box pinned to the bottom of the screen and sends comments or reposts to the
 * server. The static showComments and showReposts entry points put tag, target, is_reply and an
 * optional repost flag in the arguments Bundle, show the dialog, then attach the submit and
 * dismiss callbacks. onCreate loads the cache, and onCreateDialog then calls initViews before
 * initListeners. While the user types, the text is saved in the cache under "comment_" plus the
 * tag, so reopening with the same tag restores it. sendComment and postRepost pick the endpoint by
 * source type.
 */
package com.brinonia.app.components

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.res.ResourcesCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.util.CacheStore
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.DialogUtils

class CommentDialog : DialogFragment() {

    private lateinit var imageView: ImageView
    private lateinit var inputEditText: EditText
    private lateinit var emojiView: ImageView
    private lateinit var submitView: TextView
    private lateinit var repostView: ImageTextView

    /**
     * Stays null unless setOnSubmit is called; in that case a submit only closes the dialog.
     */
    private var onSubmit: ((String, Boolean) -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null

    private lateinit var cache: CacheStore
    /**
     * Set by the repost toggle; initViews always resets it to false, so every dialog starts
     * unchecked.
     */
    private var isRepost: Boolean = false
    /**
     * An empty tag turns off saving, restoring and removing drafts.
     */
    private var tag = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setContentView(R.layout.dialog_comment)

        dialog.window?.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(android.view.Gravity.BOTTOM)

        // initViews must run first: the listeners use the lateinit views, and reading one before
        // it is assigned throws UninitializedPropertyAccessException.
        initViews(dialog)
        initListeners()

        return dialog
    }

    override fun onDismiss(di: DialogInterface) {
        super.onDismiss(di)
        // When the dialog comes from the companion, this callback is what clears isShowing.
        onDismiss?.invoke()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CommentDialogTheme)
        // This must be set before onCreateDialog, because initViews reads the draft from it;
        // context!! throws if the fragment is not attached.
        cache = CacheStore.getInstance(context!!)
    }

    private fun initViews(dialog: Dialog) {
        imageView = dialog.findViewById(R.id.comment_dialog_image)
        inputEditText = dialog.findViewById(R.id.comment_dialog_input)
        emojiView = dialog.findViewById(R.id.comment_dialog_emoji)
        submitView = dialog.findViewById(R.id.comment_dialog_send)
        repostView = dialog.findViewById(R.id.comment_dialog_repost)

        // If there are no arguments, target is empty and isReply is false.
        val target = arguments?.getString("target") ?: ""
        val isReply = arguments?.getBoolean("is_reply", false) ?: false

        inputEditText.requestFocus()

        tag = arguments?.getString("tag") ?: ""

        // Restore an unsent draft saved for this tag
        if (tag.isNotEmpty()) {
            val comment = cache.get("comment_$tag") ?: ""
            if (comment.isNotEmpty()) {
                inputEditText.setText(comment)
                // Puts the cursor after the restored text.
                inputEditText.setSelection(comment.length)
                // setText runs before initListeners adds the TextWatcher, so afterTextChanged does
                // not fire for the restored draft and the button has to be styled here.
                submitView.setBackgroundResource(R.drawable.comment_active_bg)
                submitView.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
            }
        }

        // With no repost argument the toggle is hidden, so isRepost stays false.
        if (arguments?.getBoolean("repost") == true) {
            repostView.setIconStartRes(R.drawable.icon_repost)
        } else {
            repostView.visibility = View.GONE
        }
        isRepost = false

        // The hint is a prefix chosen by isReply followed by the target, e.g. target "@x" gives
        // the prefix then "@x".
        inputEditText.hint = "${if (isReply) "回复" else "评论"}$target"
    }

    private fun initListeners() {
        imageView.setOnClickListener {
            DialogUtils.showToast(context, "敬请期待")
        }

        emojiView.setOnClickListener {
            DialogUtils.showToast(context, "敬请期待")
        }

        repostView.setOnClickListener {
            if (isRepost) {
                isRepost = false
                repostView.setIconStartRes(R.drawable.icon_repost)
            } else {
                isRepost = true
                repostView.setIconStartRes(R.mipmap.icon_repost_active)
            }
        }

        submitView.setOnClickListener {
            val comment = inputEditText.text.toString()
            // If the text is empty nothing happens and the dialog stays open; text made only of
            // spaces still gets through.
            if (comment.isNotEmpty()) {
                onSubmit?.invoke(comment, isRepost)

                if (onSubmit != null && tag.isNotEmpty()) {
                    // The draft is cleared only after onSubmit has run, then the dialog closes.
                    // Without a callback (e.g. after recreation) the draft is kept for next time.
                    cache.remove("comment_$tag")
                }

                dismiss()
            }
        }

        inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Reads the field itself, not s, so the button style always matches the current
                // text.
                val commentLength = inputEditText.text.length
                if (commentLength > 0) {
                    submitView.setBackgroundResource(R.drawable.bg_green)
                    submitView.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
                } else {
                    submitView.setBackgroundResource(R.drawable.comment_inactive_bg)
                    submitView.setTextColor(ResourcesCompat.getColor(resources, R.color.nav_grey, null))
                }

                // Keep the draft for 12 hours
                if (tag.isNotEmpty()) {
                    // 60 * 12 * 60 = 43200 is passed as the lifetime. Each change rewrites the
                    // entry, so clearing the field stores an empty string, and the restore step
                    // skips empty strings.
                    cache.put("comment_$tag", inputEditText.text.toString(), 60 * 12 * 60)
                }
            }
        })
    }

    fun setOnSubmit(listener: (String, Boolean) -> Unit) {
        onSubmit = listener
    }

    fun setOnDismiss(listener: () -> Unit) {
        onDismiss = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        // Prevents more than one comment dialog from being shown at a time
        private var isShowing = false

        fun showComments(manager: FragmentManager, targetUser: String, callback: (String) -> Unit, isReply: Boolean, tag: String) {
            // A second call while a dialog is open returns at once, and its callback is never
            // used.
            if (isShowing) return
            isShowing = true

            val dialog = CommentDialog()
            val args = Bundle()
            args.putString("tag", tag)
            args.putString("target", targetUser)
            args.putBoolean("is_reply", isReply)
            dialog.arguments = args
            dialog.show(manager, "comments")
            // This dialog has no repost toggle, so the repost flag is dropped and the caller gets
            // only the text.
            dialog.setOnSubmit({ comment, _ -> callback(comment) })
            dialog.setOnDismiss { isShowing = false }
        }

        fun showReposts(manager: FragmentManager, targetUser: String, callback: (String, Boolean) -> Unit, isReply: Boolean, tag: String) {
            if (isShowing) return
            isShowing = true

            val dialog = CommentDialog()
            val args = Bundle()
            args.putString("tag", tag)
            args.putString("target", targetUser)
            args.putBoolean("repost", true)
            args.putBoolean("is_reply", isReply)
            dialog.arguments = args
            dialog.show(manager, "comments")
            dialog.setOnSubmit(callback)
            dialog.setOnDismiss { isShowing = false }
        }

        /**
         * For ZANMSG the id goes in the path; for ARTICLE it goes in the article_id query. Any
         * other sourceType sends no request and calls neither ok nor no.
         */
        fun postRepost(
            context: Context,
            sourceId: Long,
            content: String,
            syncComments: Boolean,
            sourceType: Int,
            ok: () -> Unit,
            no: (Pair<Int?, String>) -> Unit
        ) {
            if (sourceType == ZanmsgRepostSource.ZANMSG.type) {
                // The response body is ignored; ok is only called when the request succeeds.
                ApiClient.postJson(context, "/zanmsgs/$sourceId/repost", mapOf(
                    "comment" to content,
                    "sync_comments" to syncComments
                ), { ok() }, no)
            } else if (sourceType == ZanmsgRepostSource.ARTICLE.type) {
                ApiClient.postJson(context, "/articles/repost?article_id=$sourceId", mapOf(
                    "comment" to content,
                    "sync_comments" to syncComments
                ), { ok() }, no)
            }
        }

        fun sendComment(
            context: Context,
            sourceId: Long,
            content: String,
            isRepost: Boolean,
            sourceType: Int,
            ok: () -> Unit,
            no: (Pair<Int?, String>) -> Unit
        ) {
            // A repost made from the comment box always passes syncComments = true, so the text is
            // also posted as a comment.
            if (isRepost) {
                postRepost(context, sourceId, content, true, sourceType, ok, no)
            } else {
                if (sourceType == ZanmsgRepostSource.ZANMSG.type) {
                    ApiClient.postJson(context, "/zanmsgs/$sourceId/comments", mapOf(
                        "comment" to content
                    ), { ok() }, no)
                } else if (sourceType == ZanmsgRepostSource.ARTICLE.type) {
                    ApiClient.postJson(context, "/articles/comments?article_id=$sourceId", mapOf(
                        "comment" to content
                    ), { ok() }, no)
                }
            }
        }
    }
}
