/*
 * Lets the user review a draft article, pick a category and publish it. onCreate reads the draft
 * and an optional draft id from the intent, then builds the views, starts loading categories into
 * CategoryAdapter, and previews either the first image or the tag-stripped text. After
 * confirmation, publishing runs a chain of requests: it creates a draft if none exists, uploads
 * the content and title to that draft, then posts the article with the draft id and the selected
 * category id. Only the final success clears the local draft, broadcasts the publish and closes
 * with RESULT_OK; each failure dismisses the progress dialog and shows a toast.
 */
package com.brinonia.app.pages.main.publish

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.brinonia.app.R
import com.brinonia.app.api.ArticleRepository
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.broadcasts.PublishBroadcast
import com.brinonia.app.models.ArticleCategory
import com.brinonia.app.models.PublishDraftModel
import com.brinonia.app.models.UserDraftItem
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.ImageUtils
import com.google.gson.Gson

class PublishPreSendActivity : BaseAuthActivity() {
    private var draftModel: PublishDraftModel? = null
    private lateinit var titleTV: TextView
    private lateinit var coverIV: ImageView
    private lateinit var contentTV: TextView
    private lateinit var backTV: TextView
    private lateinit var sendTV: TextView
    private lateinit var categoryRV: RecyclerView
    private lateinit var adapter: CategoryAdapter
    private var progressDialog: Dialog? = null
    private var gson = Gson()
    /**
     * -1 means there is no server-side draft yet, so publishing creates one first.
     */
    private var draftId: Long = -1
    private var categoryNames = ArrayList<String>()
    private var categories: List<ArticleCategory> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_presend)
        draftModel = intent.getParcelableExtra("payload")
        draftId = intent.getLongExtra("draftId", -1)
        if (draftModel == null) {
            DialogUtils.showToast(this,"数据错误")
            // Returning here means the later draftModel!! uses only run when a draft is present.
            finish(); return
        }
        // initViews must run first: it creates the adapter that the category callback fills and
        // the views that renderContent writes to.
        initViews()
        loadCategories()
        renderContent()
        bindListeners()
    }

    private fun initViews() {
        coverIV = findViewById(R.id.publish_presend_cover)
        titleTV = findViewById(R.id.publish_presend_title)
        contentTV = findViewById(R.id.publish_presend_content)
        backTV = findViewById(R.id.publish_presend_back)
        sendTV = findViewById(R.id.publish_presend_send)
        categoryRV = findViewById(R.id.publish_presend_category)
        adapter = CategoryAdapter(arrayListOf())
        val gridLayoutManager = GridLayoutManager(this,4)
        gridLayoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
            // Every item takes one of the four columns, so categories wrap four per row.
            override fun getSpanSize(position: Int): Int { return 1 }
        }
        categoryRV.layoutManager = gridLayoutManager
        categoryRV.adapter = adapter
        titleTV.text = draftModel!!.title?:""
    }

    private fun bindListeners() {
        backTV.setOnClickListener { finish() }
        sendTV.setOnClickListener {
            DialogUtils.showAlertDialog(this,"确定要发布文章吗？",null,"发送","取消",{ isPositiveBtn ->
                if (isPositiveBtn == true) {
                    try {
                        progressDialog = DialogUtils.showLoadingDialog(this,"发布中")
                        if (draftId != -1L) updateDraft() else {
                            // An empty POST creates a draft, and its id from the parsed reply is
                            // stored so that updateDraft and submitArticle target it; a reply that
                            // does not parse as UserDraftItem counts as a failure.
                            ApiClient.postJson(this, "/article/drafts", mapOf(),
                                ok = { resp ->
                                    val draft = try { gson.fromJson(resp, UserDraftItem::class.java) } catch (_: Throwable) { null }
                                    if (draft != null) { draftId = draft.id; updateDraft() } else { progressDialog?.dismiss(); DialogUtils.showToast(this,"发布失败，发生未知错误") }
                                },
                                no = { err ->
                                    progressDialog?.dismiss()
                                    if (err.second.isNotEmpty()) DialogUtils.showToast(this,err.second) else if (!DialogUtils.handleErrorCode(this,err.first)) DialogUtils.showToast(this,"发布失败：${err.first}")
                                }
                            )
                        }
                    } catch (e: Throwable) {
                        progressDialog?.dismiss(); CommonUtils.logInfo("PublishArticleError -> $e"); DialogUtils.showToast(this,"发布失败，发生未知错误")
                    }
                }
            })
        }
    }

    private fun loadCategories() {
        // On success, the list goes to the adapter, which keeps or resets the selection. On
        // failure, a server message is shown if present; otherwise the error code is handled or
        // shown.
        ArticleRepository.loadCategories(this,true,
            ok = { list ->
                categories = list; categoryNames = ArrayList(categories.map { it.board_name }); adapter.setCategories(list)
            },
            no = { err -> if (err.second.isNotEmpty()) DialogUtils.showToast(this,err.second) else if (!DialogUtils.handleErrorCode(this,err.first)) DialogUtils.showToast(this,"获取失败：${err.first}") }
        )
    }



    private fun renderContent() {
        // The image pattern matches lazily from <img to the first >, and the source pattern
        // matches src=" up to the next double quote.
        val pattern_img = Regex("<img.*?(?:>|/>)")
        val pattern_src = Regex("src=\"((?!\").)*\"")
        val draft = draftModel!!
        val img_matches = pattern_img.findAll(draft.content)
        // A cover is shown only if some img tag exists and the first one has a double-quoted src;
        // otherwise the text preview is used.
        if (img_matches.toList().isNotEmpty() && pattern_src.find(img_matches.first().value) != null) {
            // Only the first img tag is used: for content <p>a</p><img src="x.png"/>, the match is
            // src="x.png" (length 11), and subSequence(5, 10) yields x.png.
            val src_match = pattern_src.find(img_matches.first().value)!!
            // strip the leading src=" and the closing quote
            val src = src_match.value.subSequence(5, pattern_src.find(img_matches.first().value)!!.value.length - 1)
            ImageUtils.loadImage(this, coverIV, src, 10)
            contentTV.visibility = View.GONE
        } else {
            coverIV.visibility = View.GONE
            contentTV.visibility = View.VISIBLE
            showPlainText()
        }
    }

    /**
     * Deletes every <...> tag, so <p>hi <b>you</b></p> shows as hi you.
     */
    private fun showPlainText() { val pattern_html = Regex("<[^>]+>"); contentTV.text = draftModel?.content?.let { pattern_html.replace(it, "") } }

    private fun submitArticle(callback: () -> Unit, errorCallback: (res: Pair<Int?, String>) -> Unit) {
        // board_id comes from the adapter's current selection, so the category list must be
        // non-empty by now.
        val paramMap = mapOf("draft_id" to draftId, "board_id" to adapter.getSelectedId())
        ApiClient.postJson(this, "/articles", paramMap,
            ok = { _ -> callback() },
            no = { errorCallback(it) }
        )
    }

    private fun updateDraft() {
        val path = "/article/drafts/$draftId"
        // A null title is sent as empty, as in initViews where null shows as empty.
        val paramMap = mapOf("content" to draftModel!!.content, "title" to (draftModel!!.title ?: ""))
        // The article is posted only from the PUT's success callback, so a failed upload never
        // reaches /articles.
        ApiClient.putJson(this, path, paramMap,
            ok = {
                submitArticle({
                    // On success, clears the local draft through both helpers, broadcasts the
                    // article type and returns RESULT_OK to the caller.
                    progressDialog?.dismiss(); Toast.makeText(this,"赞我已发布",Toast.LENGTH_SHORT).show(); PublishHelper.clearDraft(this); CommonUtils.clearDraftCache(this); PublishBroadcast.send(this, ZanmsgRepostSource.ARTICLE.type);setResult(Activity.RESULT_OK);finish()
                }, errorCallback = { err ->
                    progressDialog?.dismiss()
                    if (err.second.isNotEmpty()) DialogUtils.showToast(this,err.second) else if (!DialogUtils.handleErrorCode(this,err.first)) DialogUtils.showToast(this,"发布失败：${err.first}")
                })
            },
            no = { err ->
                progressDialog?.dismiss()
                if (err.second.isNotEmpty()) DialogUtils.showToast(this,err.second) else if (!DialogUtils.handleErrorCode(this,err.first)) DialogUtils.showToast(this,"发布失败：${err.first}")
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK from a started activity closes this one with RESULT_OK unless the reply
        // carries zanmsg_failed set to true; a null reply intent also closes it.
        if (resultCode != Activity.RESULT_OK) return
        if (data?.getBooleanExtra("zanmsg_failed", false) != true) { setResult(Activity.RESULT_OK); finish() }
    }
}
