/*
 * Checks that a comment from another account reaches its post's author as an unread summary,
 * delivered to a registered NotificationBroadcast.
 */
package com.brinonia.app.broadcasts

import android.content.IntentFilter
import com.brinonia.app.AppTest
import com.brinonia.app.components.CommentDialog
import com.brinonia.app.models.NewsSummary
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.services.NotificationService
import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationBroadcastTest : AppTest() {
    @Test
    fun theUnreadSummaryReachesARegisteredReceiver() {
        val author = server.createUser("13800000001")
        val post = server.addPost(author, "今天")
        use(server.createUser("13800000002"))
        var commented = false
        // Posted as the second account; waitFor holds until the success callback sets commented.
        CommentDialog.sendComment(app, post, "好", false, ZanmsgRepostSource.ZANMSG.type, { commented = true }, {})
        waitFor { commented }

        // The summary is requested with the author's token.
        use(author)
        var summary: NewsSummary? = null
        val receiver = NotificationBroadcast().apply { setListener { summary = it } }
        app.registerReceiver(receiver, IntentFilter("news_count_update"))
        NotificationService.requestSummary(app)
        waitFor { summary != null }

        // One comment is counted, and every other field stays at its default.
        assertEquals(NewsSummary(msg_comment = 1), summary)
    }
}
