/*
 * Shows one chat conversation and sends text or image messages to the other party over a
 * WebSocket. onCreate reads the conversation id, target id and target name from the intent, builds
 * the views, loads the newest page of messages, marks the conversation read and opens the socket.
 * Sending goes through submit, which writes a JSON frame only while socketIsConnect is true and
 * otherwise reconnects. Any text frame from the server triggers a reload of the newest page, and
 * pull-to-refresh pages older messages using the adapter's last item id as a cursor.
 */
package com.brinonia.app.pages.news

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.constraint.Group
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.MessageRepository
import com.brinonia.app.api.UserRepository
import com.brinonia.app.upload.ImageUploader
import com.brinonia.app.base.BaseAuthActivity
import com.brinonia.app.models.AuthorInfo
import com.brinonia.app.models.ConversationItem
import com.brinonia.app.pages.main.publish.PublishHelper
import com.brinonia.app.services.NotificationService
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.util.PrefsStore
import com.fenmetro.hmage.HmageConfig
import com.fenmetro.hmage.picker.Hmage
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewsConversationsActivity : BaseAuthActivity() {

    private lateinit var backIV: ImageView
    private lateinit var nameTV: TextView
    private lateinit var settingIV: ImageView
    private lateinit var refreshSRL: SwipeRefreshLayout
    private lateinit var listRV: RecyclerView
    private lateinit var inputET: EditText
    private lateinit var emojiIV: ImageView
    private lateinit var addIV: ImageView
    private lateinit var submitTV: TextView

    private lateinit var addGP: Group
    private lateinit var photoIV: ImageView
    private lateinit var transferIV: ImageView

    private lateinit var adapter: ConversationAdapter

    /**
     * Falls back to 0 when the intent has no "id" extra, and is then used as the chat id in every
     * request and frame.
     */
    private var conversationId = 0L
    private var targetId = 0L
    private var targetName = ""
    private var author: AuthorInfo? = null

    /**
     * This is assigned when the connection is requested and again in the connection callback.
     * The close and failure callbacks only clear
     * socketIsConnect and keep this reference.
     */
    private var mWebSocket: WebSocket? = null
    /**
     * Set true only in onOpen and false in onClosing, onClosed and onFailure; submit reads it to
     * decide between sending and reconnecting.
     */
    private var socketIsConnect = false
    private val json = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427370)

        // The extras must be read before initViews, because initViews copies targetName into the
        // title.
        conversationId = intent.getLongExtra("id", 0L)
        targetId = intent.getLongExtra("targetId", 0L)
        targetName = intent.getStringExtra("targetName") ?: ""

        // Views come first because bindListeners and loadMessages use the lateinit fields, and a
        // lateinit field read before assignment throws.
        initViews()
        bindListeners()
        loadMessages()
        markAllRead()
        connectSocket()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The socket is cancelled whether or not it has opened yet.
        mWebSocket?.cancel()
    }

    /**
     * Only RESULT_OK results are handled; a cancelled picker or other screen leaves the
     * conversation unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                996 -> {
                    PublishHelper.clearDraft(this)
                    finish()
                }
                30927 -> {
                    intent ?: return
                    // A missing "chosen" list falls back to an empty list, and only the first
                    // picked image is uploaded.
                    val hmageList = intent.getParcelableArrayListExtra<Hmage>("chosen") ?: arrayListOf()
                    val loadingDialog = DialogUtils.showLoadingDialog(this, "发送中")
                    // The success callback receives the uploaded image's url, which submit sends
                    // with type 1 in place of the typed text.
                    ImageUploader().upload(this, hmageList[0].path, { url ->
                        GlobalScope.launch {
                            // The send is moved onto the main thread after a short pause because
                            // submit touches views and the adapter.
                            delay(10L)
                            withContext(Dispatchers.Main) {
                                submit(1, url)
                                loadingDialog.dismiss()
                            }
                        }
                    }, {
                        DialogUtils.showToast(this, "发送失败")
                        loadingDialog.dismiss()
                    })
                }
            }
        }
    }

    private fun initViews() {
        backIV = findViewById(R.id.conversation_back)
        nameTV = findViewById(R.id.conversation_name)
        settingIV = findViewById(R.id.conversation_setting)
        refreshSRL = findViewById(R.id.conversation_more)
        listRV = findViewById(R.id.conversation_list)
        inputET = findViewById(R.id.conversation_reply)
        emojiIV = findViewById(R.id.conversation_emoji)
        addIV = findViewById(R.id.conversation_add)
        submitTV = findViewById(R.id.conversation_submit)

        addGP = findViewById(R.id.conversation_add_group)
        photoIV = findViewById(R.id.conversation_photo)
        transferIV = findViewById(R.id.conversation_transfer)

        adapter = ConversationAdapter(arrayListOf())

        nameTV.text = targetName

        val layoutManager = LinearLayoutManager(this)
        // With reverseLayout the adapter's first item is drawn at the bottom, so the list reads
        // upward from the input bar and pulling down at the top asks for older messages.
        layoutManager.reverseLayout = true
        layoutManager.stackFromEnd = false
        listRV.layoutManager = layoutManager
        listRV.adapter = adapter

        refreshSRL.setColorSchemeResources(2131034229)
    }

    private fun bindListeners() {
        backIV.setOnClickListener {
            hideKeyboard(it.windowToken)
            finish()
        }

        settingIV.setOnClickListener {
            DialogUtils.showToast(this, "暂未开放")
        }

        emojiIV.setOnClickListener {
            DialogUtils.showToast(this, "暂未开放")
        }

        // Focus is cleared and the keyboard hidden first; the 300 ms delay lets the keyboard close
        // before the attachment panel toggles, so the two are not shown at once.
        addIV.setOnClickListener {
            inputET.clearFocus()
            hideKeyboard(it.windowToken)
            Handler().postDelayed({
                addGP.visibility = if (addGP.visibility == View.GONE) View.VISIBLE else View.GONE
            }, 300L)
        }

        // Swaps the send button and the add button: text present shows send, an empty field shows
        // add.
        inputET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (inputET.text.toString().isNotEmpty()) {
                    submitTV.visibility = View.VISIBLE
                    addIV.visibility = View.GONE
                } else {
                    submitTV.visibility = View.GONE
                    addIV.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // Gaining focus hides the attachment panel, the counterpart of the add button hiding the
        // keyboard.
        inputET.setOnFocusChangeListener { _, focus ->
            if (focus) {
                addGP.visibility = View.GONE
            }
        }

        submitTV.setOnClickListener {
            submit(0, "")
        }

        // Tapping a message closes both the keyboard and the attachment panel.
        adapter.itemClickListener = {
            hideKeyboard(it.windowToken)
            addGP.visibility = View.GONE
        }

        adapter.imageClickListener = { imgArr, imgIndex ->
            DialogUtils.showImageBrowse(this, supportFragmentManager, imgArr, imgIndex)
        }

        // A pull loads the page older than the adapter's last item and appends it.
        refreshSRL.setOnRefreshListener {
            loadMessages(true)
        }

        // The picker starts only after the read storage permission is granted; its result comes
        // back through onActivityResult.
        photoIV.setOnClickListener {
            doIfPermitted(Manifest.permission.READ_EXTERNAL_STORAGE) {
                HmageConfig.startPicker(this, 1, true)
            }
        }

        transferIV.setOnClickListener {
            DialogUtils.showToast(this, "暂未开放")
        }
    }

    /**
     * Each call builds a new client and connection, so a reconnect from submit replaces mWebSocket
     * with a fresh socket.
     */
    private fun connectSocket() {
        val client = OkHttpClient()
        val request = Request.Builder().apply {
            url(CommonUtils.getWssUrl() + "/msg")
            // The stored login token is sent as the Authorization header of the upgrade request.
            header("Authorization", PrefsStore.getString(this@NewsConversationsActivity, "token"))
        }.build()
        val listener = object : WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                this@NewsConversationsActivity.mWebSocket = webSocket
                CommonUtils.logInfo(response.toString())
                socketIsConnect = true
            }

            // The frame body is only logged; the newest page is fetched again instead of parsing
            // the pushed message.
            override fun onMessage(webSocket: WebSocket, text: String) {
                CommonUtils.logInfo("onMessage")
                CommonUtils.logInfo(text)
                loadMessages()
                super.onMessage(webSocket, text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosing(webSocket, code, reason)
                CommonUtils.logInfo("onClosing")
                CommonUtils.logInfo(reason)
                CommonUtils.logInfo(code.toString())
                socketIsConnect = false
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                CommonUtils.logInfo("onClosed")
                CommonUtils.logInfo(code.toString())
                socketIsConnect = false
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                CommonUtils.logInfo("onFailure")
                CommonUtils.logInfo(response.toString())
                socketIsConnect = false
            }
        }
        mWebSocket = client.newWebSocket(request, listener)
        // Shutting down the executor lets the already queued connect run while this client takes
        // no new calls; later reconnects use their own client.
        client.dispatcher().executorService().shutdown()
    }

    /**
     * type 0 sends the typed text and type 1 sends an image url; when url is empty the frame
     * content is taken from inputET.
     */
    private fun submit(type: Int, url: String) {
        val webSocket = if (socketIsConnect) mWebSocket else null
        webSocket?.let { ws ->
            ws.send(json.toJson(mapOf(
                    "content" to (if (url == "") inputET.text.toString() else url),
                    "msg_to" to targetId,
                    "chat_id" to conversationId,
                    "msg_type" to type
            )))
        }
        if (type == 0) {
            // The text is captured now because the author fetch below is asynchronous and inputET
            // may already be cleared when its callback runs.
            val content = inputET.text.toString()
            // The frame above is only handed to mWebSocket while this flag is set. When it is
            // false a new connection is opened and the text stays in inputET to be sent again.
            if (socketIsConnect) {
                // The sender's own info is fetched once and cached in author; if the fetch fails
                // the newest page is reloaded instead of adding a local item.
                if (author == null) {
                    UserRepository.fetchAuthorInfo(this, null, false, {
                        author = it
                        // The local item's id is the negated current time, for example
                        // -1700000000000 at 1700000000000 ms, so it is below zero and stays apart
                        // from ids loaded by loadMessages.
                        adapter.addMessage(ConversationItem(-System.currentTimeMillis(), author, content, 0, System.currentTimeMillis(), System.currentTimeMillis(), is_self = true))
                    }, {
                        loadMessages()
                    })
                } else {
                    adapter.addMessage(ConversationItem(-System.currentTimeMillis(), author, content, 0, System.currentTimeMillis(), System.currentTimeMillis(), is_self = true))
                }
            } else {
                DialogUtils.showToast(this, "发送失败")
                connectSocket()
            }
            if (socketIsConnect) inputET.setText(null)
        } else {
            // Same path as the text branch, but the content is the uploaded url with message type
            // 1 and no input field to clear.
            if (socketIsConnect) {
                if (author == null) {
                    UserRepository.fetchAuthorInfo(this, null, false, {
                        author = it
                        adapter.addMessage(ConversationItem(-System.currentTimeMillis(), author, url, 1, System.currentTimeMillis(), System.currentTimeMillis(), is_self = true))
                    }, {
                        loadMessages()
                    })
                } else {
                    adapter.addMessage(ConversationItem(-System.currentTimeMillis(), author, url, 1, System.currentTimeMillis(), System.currentTimeMillis(), is_self = true))
                }
            } else {
                DialogUtils.showToast(this, "发送失败")
                connectSocket()
            }
        }
    }

    /**
     * loadMore false replaces the adapter's contents with the newest page (cursor 0); loadMore
     * true appends the page before the adapter's last item id.
     */
    private fun loadMessages(loadMore: Boolean = false) {
        if (loadMore) {
            // An id of zero or less gives no cursor to page from, so the spinner is stopped and
            // nothing is requested.
            if (adapter.getLastItemId() <= 0) {
                refreshSRL.isRefreshing = false
                return
            }
            MessageRepository.loadConversationMessages(this, conversationId, adapter.getLastItemId(), {
                adapter.addMessages(it)
                refreshSRL.isRefreshing = false
            }, {
                refreshSRL.isRefreshing = false
                // The error pair holds a code first and a message second; a non-empty message is
                // shown as is, otherwise handleErrorCode gets the code and a generic toast with
                // the code appears only if it did not handle it.
                if (it.second.isNotEmpty()) {
                    DialogUtils.showToast(this, it.second)
                } else if (!DialogUtils.handleErrorCode(this, it.first)) {
                    DialogUtils.showToast(this, "获取失败：" + it.first)
                }
            })
        } else {
            MessageRepository.loadConversationMessages(this, conversationId, 0L, {
                adapter.setMessages(it)
            }, {
                if (it.second.isNotEmpty()) {
                    DialogUtils.showToast(this, it.second)
                } else if (!DialogUtils.handleErrorCode(this, it.first)) {
                    DialogUtils.showToast(this, "获取失败：" + it.first)
                }
            })
        }
    }

    /**
     * Sends a PUT with an empty body to the conversation's read_all path; on success the
     * notification state is refreshed and a failure is ignored.
     */
    private fun markAllRead() {
        ApiClient.putJson(
            this,
            "/user/conversations/" + conversationId + "/read_all",
            mapOf(
            ),
            {
                NotificationService.refresh(this)
            },
            { }
        )
    }
}
