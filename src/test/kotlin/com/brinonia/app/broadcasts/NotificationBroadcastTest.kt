package com.brinonia.app.broadcasts

import android.content.IntentFilter
import android.os.Looper
import com.brinonia.app.components.CommentDialog
import com.brinonia.app.models.NewsSummary
import com.brinonia.app.models.ZanmsgRepostSource
import com.brinonia.app.services.NotificationService
import com.brinonia.app.util.PrefsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class NotificationBroadcastTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer().start()

    @After
    fun tearDown() = server.shutdown()

    private fun signIn(userId: Long) = PrefsStore.saveString(app, "token", "Bearer " + server.tokenFor(userId).token)

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun theUnreadSummaryReachesARegisteredReceiver() {
        PrefsStore.saveString(app, "api_base_url", server.url)
        val author = server.createUser("13800000001")
        val post = server.addPost(author, "今天")
        signIn(server.createUser("13800000002"))
        var commented = false
        CommentDialog.sendComment(app, post, "好", false, ZanmsgRepostSource.ZANMSG.type, { commented = true }, {})
        waitFor { commented }

        signIn(author)
        var summary: NewsSummary? = null
        val receiver = NotificationBroadcast().apply { setListener { summary = it } }
        app.registerReceiver(receiver, IntentFilter("news_count_update"))
        NotificationService.requestSummary(app)
        waitFor { summary != null }

        assertEquals(NewsSummary(msg_comment = 1), summary)
    }
}
