/*
 * Provides a rich-text editor for writing an article, keeping it as a server draft and publishing
 * that draft. onCreate reads a draft id from the intent, binds views, loads the starting content
 * from either the server draft or a locally cached draft, and then wires the listeners. Publishing
 * always saves first: saveDraft creates a server draft when draftId is still -1, and updateDraft
 * writes the title and content. The returned draftItem supplies the content length that gates
 * publishing, and the publish call sends only the draft id. The font, align and insert panels
 * alternate with the soft keyboard, and a layout listener watches the root view's height to switch
 * the keyboard icon and close panels when the keyboard appears.
 */
package com.brinonia.app.pages.main.publish

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.brinonia.app.R
import com.brinonia.app.api.ArticleRepository
import com.brinonia.app.upload.ImageUploader
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.broadcasts.PublishBroadcast
import com.brinonia.app.components.RichEditText
import com.brinonia.app.models.UserDraftItem
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.fenmetro.hmage.HmageConfig
import com.google.gson.Gson
import com.fenmetro.hmage.picker.Hmage

/**
 * Main Editor view of article publish
 *
 */

class PublishArticleActivity : BaseAuthActivity() {

    // Views
    private lateinit var sendTV: TextView
    private lateinit var backTV: TextView
    private lateinit var titleET: EditText
    private lateinit var titleErrorTV: TextView
    private lateinit var previewIV: ImageView
    private lateinit var webTipTV: TextView
    private lateinit var contentRT: RichEditText
    private lateinit var keyboardIV: ImageView
    private lateinit var fontIV: ImageView
    private lateinit var alignIV: ImageView
    private lateinit var imageIV: ImageView
    private lateinit var insertIV: ImageView
    private lateinit var undoIV: ImageView
    private lateinit var restoreIV: ImageView
    // font style box
    private lateinit var fontBoxCV: ConstraintLayout
    private lateinit var boldIV: ImageView
    private lateinit var contentFontTV: TextView
    private lateinit var h1FontTV: TextView
    private lateinit var h2FontTV: TextView
    private lateinit var h3FontTV: TextView
    // align box
    private lateinit var alignBoxCV: ConstraintLayout
    private lateinit var alignLeftIV: ImageView
    private lateinit var alignCenterIV: ImageView
    private lateinit var alignRightIV: ImageView
    private lateinit var alignOrderListIV: ImageView
    private lateinit var alignListIV: ImageView
    // insert box
    private lateinit var insertBoxCV: ConstraintLayout
    private lateinit var separatorLL: LinearLayout
    private lateinit var referenceLL: LinearLayout
    private lateinit var linkLL: LinearLayout
    /**
     * Holds the draft from the last successful update. The send flow reads its content_length, so
     * saveDraft must have filled it before the length check runs.
     */
    private var draftItem: UserDraftItem? = null

    /**
     * Holds the server id of the draft being edited. A value of -1 means no server draft exists
     * yet; saveDraft then creates one and stores its id here, so later saves update that same
     * draft.
     */
    private var draftId: Long = -1
    private var gson: Gson = Gson()

    /**
     * Asks whether to save before leaving. The activity closes only after a successful save, or
     * when the user chooses to exit without saving.
     */
    override fun onBackPressed() {

        // This local helper lets the dialog lambda below reach the superclass back handling, which
        // finishes the activity.
        fun _finish() {
            super.onBackPressed()
        }
        DialogUtils.showConfirmDialog(this,
                title = "是否保存到草稿箱",
                ok = "保存",
                no = "退出") { isPositive ->
            if (isPositive) {
                saveDraft({ success ->
                    if (success) {
                        _finish()
                    }
                })
            } else {
                _finish()
            }
        }
    }

    /**
     * Makes sure a server draft exists, then hands off to updateDraft to write the current title
     * and content. When draftId is -1, it first posts an empty body to the drafts endpoint, parses
     * the reply as UserDraftItem and records its id. Once draftId is set, later calls skip the
     * creation step.
     */
    private fun saveDraft(callback: ((success: Boolean) -> Unit)?) {

        if (draftId == -1L) {
            ApiClient.postJson(this, "/article/drafts", mapOf<String, Any?>(),
                    { response ->
                        val parsed = try {
                            // Any parsing error becomes null, so a malformed reply leads to a
                            // toast instead of an exception.
                            gson.fromJson(response, UserDraftItem::class.java)
                        } catch (e: Throwable) {
                            null
                        }
                        if (parsed != null) {
                            draftId = parsed.id
                            updateDraft(parsed.id, callback)
                        } else {
                            DialogUtils.showToast(this, "发生未知错误")
                        }
                    },
                    { (errCode, errStr) ->
                        if (errStr.isNotEmpty()) {
                            DialogUtils.showToast(this, errStr)
                        } else {
                            if (!DialogUtils.handleErrorCode(this, errCode))
                                DialogUtils.showToast(this, "保存失败：$errCode")
                        }
                    }
            )
        } else {
            updateDraft(draftId, callback)
        }
    }

    /**
     * Writes title and content to the draft's endpoint with PUT. Both values are captured before
     * the request, so edits made while it is in flight are not part of this save.
     */
    private fun updateDraft(id: Long, callback: ((success: Boolean) -> Unit)?) {
        val rawHtml = contentRT.html
        // applyQuoteStyle transforms the editor's raw HTML before it is stored. The preview and
        // validateInput use the raw html instead.
        val content = contentRT.applyQuoteStyle(rawHtml)
        val title = titleET.text.toString()

        fun _updateDraft() {
            ApiClient.putJson(this, "/article/drafts/$id", mapOf(
                    "content" to content,
                    "title" to title
            ),
                    { response ->
                        val parsed = try {
                            gson.fromJson(response, UserDraftItem::class.java)
                        } catch (e: Throwable) {
                            null
                        }
                        // This is stored even when parsing fails, in which case draftItem becomes
                        // null.
                        draftItem = parsed
                        // The draft broadcast and the success toast happen only when a callback
                        // was supplied; both callers in this activity pass one.
                        if (callback != null) {
                            sendDraftBroadcast()
                            DialogUtils.showToast(this, "保存成功")
                            callback(true)
                        }
                    },
                    { (errCode, errStr) ->
                        callback?.invoke(false)
                        if (errStr.isNotEmpty()) {
                            DialogUtils.showToast(this, errStr)
                        } else {
                            if (!DialogUtils.handleErrorCode(this, errCode))
                                DialogUtils.showToast(this, "保存失败：$errCode")
                        }
                    }
            )
        }
        _updateDraft()
    }

    /**
     * Returns false with a toast when the title or the editor html is empty. The title is checked
     * first, so when both are empty only the title message appears. Length limits are enforced
     * elsewhere: by the title watcher's styling and by checkLength.
     */
    private fun validateInput(): Boolean {

        val title = titleET.text.toString()
        val content = contentRT.html.toString()

        if (title.isEmpty()) {
            Toast.makeText(this, "请完善文章标题", Toast.LENGTH_SHORT).show()
            return false
        }
        if (content.isEmpty()) {
            Toast.makeText(this, "请完善文章内容", Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    /**
     * Closes every tool panel, then hides the soft keyboard if a view has focus and the keyboard
     * appears open. Callers wait 300 ms before showing a panel. If a layout pass saw the keyboard
     * still shown while a panel was visible, observeKeyboard would close the panel again.
     */
    private fun hideToolPanelsAndKeyboard() {
        val idRootView = android.R.id.content
        val view = currentFocus
        val cancelBox = { hideToolPanels() }
        var contentView: View? = null
        var imm: InputMethodManager? = null
        val windowToken: IBinder? = view?.windowToken
        cancelBox()
        if (windowToken != null) {
            contentView = window.decorView.findViewById(idRootView)
            imm = this.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Relies on the height heuristic in isKeyboardShown, so hiding is skipped when the
            // window shrank by 100 dp or less.
            if (isKeyboardShown(contentView)) {
                imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }

    private fun hideToolPanels() {
        fontBoxCV.visibility = View.GONE
        alignBoxCV.visibility = View.GONE
        insertBoxCV.visibility = View.GONE
    }

    /**
     * Looks up every view in activity_publish_article. setupEditor runs right after contentRT is
     * assigned, because it configures that view.
     */
    private fun bindViews() {

        sendTV = findViewById(R.id.publish_article_send)
        backTV = findViewById(R.id.publish_article_back)
        titleET = findViewById(R.id.publish_article_title)
        titleErrorTV = findViewById(R.id.publish_article_title_error)
        previewIV = findViewById(R.id.publish_article_preview)
        webTipTV = findViewById(R.id.publish_article_web_tip)
        contentRT = findViewById(R.id.publish_article_text_content)
        setupEditor()
        keyboardIV = findViewById(R.id.publish_article_keyboard)
        fontIV = findViewById(R.id.publish_article_font_style)
        alignIV = findViewById(R.id.publish_article_align)
        imageIV = findViewById(R.id.publish_article_image)
        insertIV = findViewById(R.id.publish_article_insert)
        undoIV = findViewById(R.id.publish_article_undo)
        restoreIV = findViewById(R.id.publish_article_restore)

        fontBoxCV = findViewById(R.id.publish_article_font_style_box)
        boldIV = findViewById(R.id.publish_article_font_bold)
        contentFontTV = findViewById(R.id.publish_article_font_content)
        h1FontTV = findViewById(R.id.publish_article_font_h1)
        h2FontTV = findViewById(R.id.publish_article_font_h2)
        h3FontTV = findViewById(R.id.publish_article_font_h3)

        alignBoxCV = findViewById(R.id.publish_article_align_box)
        alignLeftIV = findViewById(R.id.publish_article_align_left)
        alignCenterIV = findViewById(R.id.publish_article_align_center)
        alignRightIV  = findViewById(R.id.publish_article_align_right)
        alignOrderListIV = findViewById(R.id.publish_article_ordered_list)
        alignListIV = findViewById(R.id.publish_article_list)

        insertBoxCV = findViewById(R.id.publish_article_insert_box)
        separatorLL = findViewById(R.id.publish_article_separator)
        referenceLL = findViewById(R.id.publish_article_reference)
        linkLL = findViewById(R.id.publish_article_link)
    }

    /**
     * Fills the editor once. Both branches defer setHtml to the first global layout of contentRT,
     * guarded by pending, because the listener is never removed and fires on every later layout.
     * With a server id, the draft is fetched and supplies both title and content. Otherwise the
     * local cache from PublishHelper sets the title at once and the content at the first layout.
     */
    private fun loadInitialContent() {

        var pending: Boolean

        if (draftId != -1L) {
            pending = true
            contentRT.viewTreeObserver.addOnGlobalLayoutListener {
                if (pending) {
                    ArticleRepository.loadUserDraft(this, draftId, true,
                            { item ->
                                contentRT.setHtml(item.content)
                                titleET.setText(item.title)
                            },
                            { (errCode, errStr) ->
                                if (errStr.isNotEmpty()) {
                                    DialogUtils.showToast(this, errStr)
                                } else {
                                    if (!DialogUtils.handleErrorCode(this, errCode))
                                        DialogUtils.showToast(this, "获取草稿失败：$errCode")
                                }
                            })
                    // pending is cleared as soon as the request starts, not when it returns, so a
                    // later layout cannot start a second fetch.
                    pending = false
                }
            }
        } else {
            val draftCache = PublishHelper.loadDraft(this)
            pending = true
            contentRT.viewTreeObserver.addOnGlobalLayoutListener {
                if (pending) {
                    contentRT.setHtml(draftCache.content)
                    pending = false
                }
            }
            titleET.setText(draftCache.title)
        }
    }

    /**
     * observeKeyboard has to run after bindViews, because its listener touches keyboardIV and all
     * three panels.
     */
    private fun bindListeners() {
        this.observeKeyboard()

        backTV.setOnClickListener {
            onBackPressed()
        }

        // Sending goes validateInput, then saveDraft, then checkLength on the freshly saved
        // draftItem, then a confirm dialog, then publishArticle. The save must come first, because
        // publishing sends only draftId and the length comes from the server's reply.
        sendTV.setOnClickListener {

            when {
                !validateInput() -> return@setOnClickListener
            }

            fun checkLength(callback: () -> Unit) {
                // content_length comes from the server's draft response. A length of 299 shows the
                // too-short toast, any length from 300 to 50000 passes, and 50001 shows the
                // too-long toast.
                val length = draftItem!!.content_length
                if (length < 300) {
                    DialogUtils.showToast(this, "正文字数不得少于300字, 当前$length")
                } else if (length > 50000) {
                    DialogUtils.showToast(this, "正文字数不得超过50000字, 当前$length")
                } else {
                    callback()
                }
            }

            fun confirmPublish() {
                DialogUtils.showAlertDialog(this,
                        "确定要发布文章吗？",
                        null,
                        "发送",
                        "取消") { isSure ->
                    if (isSure == true) {
                        val loadingDialog = DialogUtils.showLoadingDialog(this, "发布中")
                        try {
                            // On success this dismisses the loading dialog, shows a toast, clears
                            // both local draft caches, broadcasts the article repost type, sets
                            // RESULT_OK and finishes.
                            fun _callback() {
                                loadingDialog.dismiss()
                                Toast.makeText(this, "赞我已发布", Toast.LENGTH_SHORT).show()
                                PublishHelper.clearDraft(this)
                                CommonUtils.clearDraftCache(this)
                                PublishBroadcast.send(this, ZanmsgRepostSource.ARTICLE.type)
                                setResult(RESULT_OK)
                                finish()
                            }
                            publishArticle({
                                _callback()
                            }, { (errCode, errStr) ->
                                loadingDialog.dismiss()
                                if (errStr.isNotEmpty()) {
                                    DialogUtils.showToast(this, errStr)
                                } else {
                                    if (!DialogUtils.handleErrorCode(this, errCode))
                                        DialogUtils.showToast(this, "发布失败：$errCode")
                                }
                            })
                        } catch (e: Throwable) {
                            loadingDialog.dismiss()
                            CommonUtils.logInfo("PublishArticleError -> $e")
                            DialogUtils.showToast(this, "发布失败，发生未知错误")
                        }
                    }
                }
            }

            fun checkAndConfirm() {
                checkLength {
                    confirmPublish()
                }
            }

            saveDraft({ success ->
                if (success) { checkAndConfirm() }
            })
        }

        webTipTV.setOnClickListener {
            copy("https://m.test.site.example")
            DialogUtils.showToast(this, "已复制网址")
        }

        titleET.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(p0: Editable?) { }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Styles the send button by title length. A title of 1 to 25 characters gets the
            // active background, the primary colour and a hidden error label; a 26-character title
            // gets the inactive look and a visible error label. Only the appearance changes:
            // sendTV stays clickable, and validateInput checks only that the title is not empty.
            // The watcher is detached while it works and reattached at the end, so changes made
            // here cannot re-enter it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                titleET.removeTextChangedListener(this)
                val length = s?.length ?: 0
                when {
                    length > 25 || length == 0 -> {
                        if (length != 0)
                            titleErrorTV.visibility = View.VISIBLE
                        sendTV.background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_dark_cell)
                        sendTV.setTextColor(ContextCompat.getColor(applicationContext, R.color.text_secondary))
                    }
                    else -> {
                        sendTV.background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_metallic_cell)
                        sendTV.setTextColor(ContextCompat.getColor(applicationContext, R.color.text_primary))
                        titleErrorTV.visibility = View.GONE
                    }
                }
                titleET.addTextChangedListener(this)
            }

        })

        // The preview gets the raw editor html, not the quote-styled content that updateDraft
        // stores.
        previewIV.setOnClickListener {

            when {
                !validateInput() -> return@setOnClickListener
            }

            val title = titleET.text.toString()
            val content = contentRT.html

            val fragment = PublishPreviewDialog()
            val args = Bundle()
            args.putString("title", title)
            args.putString("content", content)
            fragment.arguments = args
            fragment.show(supportFragmentManager, "preview")
        }

        keyboardIV.setOnClickListener {
            toggleKeyboard()
        }

        // The 300 ms delay lets the keyboard close before the panel shows; the align and insert
        // buttons below use the same pattern.
        fontIV.setOnClickListener {
            hideToolPanelsAndKeyboard()
            Handler().postDelayed({
                fontBoxCV.visibility = View.VISIBLE
            }, 300)
        }

        boldIV.setOnClickListener {
            contentRT.setBold()
        }

        contentFontTV.setOnClickListener {
            contentRT.resetContent()
        }

        h1FontTV.setOnClickListener {
            contentRT.setHeading(1)
        }

        h2FontTV.setOnClickListener {
            contentRT.setHeading(2)
        }

        h3FontTV.setOnClickListener {
            contentRT.setHeading(3)
        }

        undoIV.setOnClickListener {
            contentRT.undo()
        }

        restoreIV.setOnClickListener {
            contentRT.redo()
        }

        alignIV.setOnClickListener {
            hideToolPanelsAndKeyboard()
            Handler().postDelayed({
                alignBoxCV.visibility = View.VISIBLE
            }, 300)
        }

        alignLeftIV.setOnClickListener {
            contentRT.setAlignLeft()
        }

        alignCenterIV.setOnClickListener {
            contentRT.setAlignCenter()
        }

        alignRightIV.setOnClickListener {
            contentRT.setAlignRight()
        }

        alignOrderListIV.setOnClickListener {
            contentRT.setNumbers()
        }

        alignListIV.setOnClickListener {
            contentRT.setBullets()
        }

        insertIV.setOnClickListener {
            hideToolPanelsAndKeyboard()
            Handler().postDelayed({
                insertBoxCV.visibility = View.VISIBLE
            }, 300)
        }

        separatorLL.setOnClickListener {
            contentRT.insertHorizontalRule()
        }

        referenceLL.setOnClickListener {
            contentRT.insertQuote()
        }

        linkLL.setOnClickListener {
            DialogUtils.showLinkInputDialog(this,
                    { title, link ->
                        contentRT.insertLink(link, title)
                    })
        }

        // Caps the editor at 50 images: with 50 already in the content, a toast appears and the
        // picker is not opened. Otherwise the storage read permission is requested before the
        // picker starts, and the chosen image comes back through onActivityResult.
        imageIV.setOnClickListener {
            if (contentRT.getImageSrcArr().size >= 50) {
                Toast.makeText(this, "不能再添加更多图片", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            this.doIfPermitted(Manifest.permission.READ_EXTERNAL_STORAGE) {
                HmageConfig.startPicker(this, 1, true)
            }
        }

    }

    private fun setupEditor() {
        with(contentRT) {
            // These padding values are in pixels, because setPadding takes pixels.
            setPadding(20, 20, 20, 20)
            setPlaceholder("正文")
        }
    }

    private fun isToolPanelVisible() : Boolean {
        return fontBoxCV.visibility == View.VISIBLE || alignBoxCV.visibility == View.VISIBLE || insertBoxCV.visibility == View.VISIBLE
    }

    /**
     * On every layout of the content root, this updates the keyboard button's icon. It shows the
     * keyboard icon only when neither the keyboard nor a panel is visible, and the hide icon
     * otherwise. When the keyboard and a panel are both visible, the panels close and the editor
     * regains focus after 100 ms.
     */
    private fun observeKeyboard() {
        val idRootView = android.R.id.content
        val rootView = window.decorView.findViewById<View>(idRootView)
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val imm: InputMethodManager? = this.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val shown = isKeyboardShown(rootView)

            if (!shown && !isToolPanelVisible()) {
                val ic = BitmapFactory.decodeResource(this.resources, R.mipmap.ic_keyboard)
                keyboardIV.setImageBitmap(ic)
            } else {
                if (shown && isToolPanelVisible()) {
                    hideToolPanels()
                    Handler().postDelayed({
                        contentRT.focusEditor()
                    }, 100)
                }
                val ic2 = BitmapFactory.decodeResource(this.resources, R.mipmap.ic_keyboard_hide)
                keyboardIV.setImageBitmap(ic2)
            }
        }
    }

    /**
     * Sends a broadcast whose action is "draft" after a save that had a callback.
     */
    private fun sendDraftBroadcast() {
        val intent = Intent("draft")
        sendBroadcast(intent)
    }

    /**
     * Publishes by draft id alone, so the server publishes whatever was last saved. The success
     * response body is ignored.
     */
    private fun publishArticle(onSuccess: () -> Unit, onFailure: (Pair<Int?, String>) -> Unit) {
        ApiClient.postJson(this, "/articles", mapOf<String, Any?>(
                "draft_id" to draftId
        ),
                { _ ->
                    onSuccess()
                },
                { onFailure(it) }
        )
    }

    /**
     * Shows the keyboard on the focused view when neither the keyboard nor a panel is visible, and
     * hides it in every other case. Without a focused view the keyboard is left alone, but the
     * panels are always closed.
     */
    private fun toggleKeyboard() {
        val view = currentFocus
        val windowToken: IBinder? = view?.windowToken
        if (view != null && windowToken != null) {
            val idRootView = android.R.id.content
            val contentView = window.decorView.findViewById<View>(idRootView)
            val imm = this.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val shown = isKeyboardShown(contentView)
            if (!shown && !isToolPanelVisible()) {
                // The focused view is looked up again by its id before the keyboard is requested
                // for it.
                imm.showSoftInput(this.findViewById<View>(view.id), 0)
            } else {
                    imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
        hideToolPanels()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_article)
        // The -1 default marks a new article with no server draft.
        draftId = intent.getLongExtra("id", -1)
        // The order matters: views must be bound before loadInitialContent and bindListeners use
        // them.
        bindViews()
        loadInitialContent()
        bindListeners()
    }

    /**
     * Reads the first clipboard item as text, if there is one, and passes it to copy.
     */
    override fun onStart() {
        super.onStart()
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val content: CharSequence? = clipboard.primaryClip?.getItemAt(0)?.coerceToText(this)
        if (content != null) copy(content.toString())
    }

    /**
     * Results other than RESULT_OK are ignored. Request code 996 clears the local draft and
     * finishes. Code 30927 uploads an image and inserts it into the editor.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == 996) {
            PublishHelper.clearDraft(this)
            finish()
        } else if (requestCode == 30927) {
            // images chosen in the picker started from imageIV

            if (data == null) return

            // A missing "chosen" extra becomes an empty list.
            val chosen = data.getParcelableArrayListExtra<Hmage>("chosen") ?: arrayListOf<Hmage>()
            val loadingDialog = DialogUtils.showLoadingDialog(this, "上传中")
            // Uploads only the first chosen image. On success, the returned url is inserted
            // through contentRT.post, so the edit runs on the editor's thread, with "eds" passed
            // as the second argument.
            ImageUploader().upload(this, chosen[0].path, { url ->
                contentRT.post {
                    val path = "eds"
                    contentRT.insertImage(url, path)
                }
                loadingDialog.dismiss()
            }, {
                DialogUtils.showToast(this, "上传失败")
                loadingDialog.dismiss()
            })
        }
    }

    /**
     * Treats the keyboard as shown when the window root is more than 100 dp taller than the
     * content view. For example, at density 3 the threshold is 300 px. A root of 2000 px over
     * content of 1400 px gives a difference of 600, which counts as shown.
     */
    private fun isKeyboardShown(rootView: View): Boolean {
        val softKeyboardHeight = CommonUtils.dipToPixels(this, 100f)
        return rootView.rootView.height - rootView.height > softKeyboardHeight
    }
}
