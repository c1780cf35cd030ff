/*
 * Checks ApiClient.getJson's two callbacks. The success callback gets the response data as a JSON
 * string. The failure callback gets the error code paired with a message. Tests run either against
 * the AppTest server or against a local MockWebServer whose URL is stored under "api_base_url".
 * Moving the server clock three hours ahead exercises the token refresh path.
 */
package com.brinonia.app.util

import com.brinonia.app.AppTest
import com.brinonia.app.pages.auth.AuthActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Collections

class ApiClientTest : AppTest() {
    @Test
    fun okGetsTheDataAndNoTheServersCodeAndMessage() {
        signIn()
        var data: String? = null
        var error: Pair<Int?, String>? = null
        ApiClient.getJson(app, "/user/info", { data = it }, {})
        ApiClient.getJson(app, "/user/info/99999", {}, { error = it })
        waitFor { data != null && error != null }
        assertTrue(data!!.startsWith("{\"user_id\":"))
        // An unknown user id comes back as code 20003 with the server's message.
        assertEquals(Pair(20003, "用户不存在"), error)
    }

    @Test
    fun aCodeWithoutA2PassesNoMessage() {
        val web = MockWebServer()
        web.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody("""{"status":"fail","error_code":1001,"error_msg":"m"}""")
        })
        web.start()
        // Points ApiClient at the mock server. The trailing slash is trimmed because request paths
        // start with '/'.
        PrefsStore.saveString(app, "api_base_url", web.url("/").toString().trimEnd('/'))
        var error: Pair<Int?, String>? = null
        ApiClient.getJson(app, "/x", {}, { error = it })
        waitFor { error != null }
        web.shutdown()
        // The server's error_msg "m" is not passed on: the failure gets code 1001 with an empty
        // message.
        assertEquals(Pair(1001, ""), error)
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheCallRetried() {
        signIn()
        val old = PrefsStore.getString(app, "token")
        // Shifting the server clock three hours ahead puts the stored token past its life. The
        // call must therefore refresh the token and retry, which leaves a different token in
        // PrefsStore.
        server.clock = { System.currentTimeMillis() + 3 * 3600_000L }
        var data: String? = null
        ApiClient.getJson(app, "/user/info", { data = it }, {})
        waitFor { data != null }
        assertTrue(data!!.startsWith("{\"user_id\":"))
        assertNotEquals(old, PrefsStore.getString(app, "token"))
    }

    @Test
    fun aRejectedRefreshFailsEveryWaitingCallAndOpensAuthActivityOnce() {
        signIn()
        // A refresh token the server does not know makes the refresh itself fail.
        PrefsStore.saveString(app, "refresh_token", "unknown")
        server.clock = { System.currentTimeMillis() + 3 * 3600_000L }
        val errors = Collections.synchronizedList(arrayListOf<Pair<Int?, String>>())
        // Both calls meet the expired token and wait on the same rejected refresh. Each failure
        // callback fires once, and AuthActivity is started only once.
        repeat(2) { ApiClient.getJson(app, "/user/info", {}, { errors.add(it) }) }
        waitFor { errors.size == 2 }
        assertEquals(2, errors.size)
        assertEquals(AuthActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertNull(shadowOf(app).nextStartedActivity)
        // A failed refresh clears the stored token.
        assertEquals("", PrefsStore.getString(app, "token"))
    }
}
