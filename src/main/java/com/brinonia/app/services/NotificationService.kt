package com.brinonia.app.services

import android.content.Context
import android.content.Intent
import com.brinonia.app.api.UserRepository
import com.brinonia.app.models.NewsSummary

/**
 * 未读消息数：GET /msg/unread（UserRepository 缓存于 CacheStore "notification"），
 * 以广播 news_count_update（action "summary"，payload NewsSummary）通知各页面。
 */
object NotificationService {

    /**
     * A cached summary (90 s) is good enough when a page opens.
     */
    fun start(context: Context) = fetch(context, false)

    /**
     * After messages were read: asks the server again.
     */
    fun refresh(context: Context) = fetch(context, true)

    fun requestSummary(context: Context) = fetch(context, true)

    /**
     * @param type the message type the page shows (-1: all); the counts themselves come from the server.
     */
    fun update(context: Context, type: Int) = fetch(context, true)

    private fun fetch(context: Context, refresh: Boolean) {
        val appContext = context.applicationContext
        UserRepository.fetchUnreadNotification(appContext, { summary: NewsSummary ->
            appContext.sendBroadcast(Intent("news_count_update").putExtra("action", "summary").putExtra("payload", summary))
        }, {}, refresh)
    }
}
