package com.brinonia.app

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.brinonia.app.components.BottomMenu
import com.brinonia.app.components.BottomSelector
import com.brinonia.app.components.BubbleMenu
import com.brinonia.app.components.CommentDialog
import com.brinonia.app.components.WithdrawDetailDialog
import com.fenmetro.hmage.HmageConfig
import com.brinonia.app.util.DialogUtils
import com.brinonia.app.services.DownloadService
import com.brinonia.app.util.ApiClient
import com.brinonia.app.util.PrefsStore
import com.bumptech.glide.Glide
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import com.github.kittinunf.fuel.core.FuelManager
import java.time.Duration
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Base of the app's tests: the stand-in server runs for each test and the app's setting points at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Each test is a fresh start of the app: the statics that a process would lose are reset.
        BottomMenu.sIsShowing = false
        BottomSelector.setShowing(false)
        BubbleMenu.setShowing(false)
        ApiClient.expiredNotified = false
        listOf(Triple(ApiClient::class.java, "refreshing", false), Triple(ApiClient::class.java, "refreshSubject", null),
            Triple(CommentDialog::class.java, "isShowing", false), Triple(WithdrawDetailDialog::class.java, "showing", false),
            Triple(HmageConfig::class.java, "browserOpen", false), Triple(DialogUtils::class.java, "lastToast", null))
            .forEach { (type, name, value) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, value) }
        app.registerActivityLifecycleCallbacks(tracker)
        server = StubServer().start()
        FuelManager.instance.executorService = requests
        PrefsStore.saveString(app, "api_base_url", server.url)
        // Robolectric binds services to nothing: play Android's part for the app's bound service.
        val download = Robolectric.setupService(DownloadService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadService::class.java), download.onBind(null))
    }

    @After
    fun stopServer() {
        // The test's screens end as they would with the process: work in flight finishes here,
        // and no screen's timer or image load reaches into the next test.
        server.shutdown()
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        screens.toList().forEach { runCatching { Activity::class.java.getDeclaredMethod("performDestroy").apply { isAccessible = true }.invoke(it) } }
        app.unregisterActivityLifecycleCallbacks(tracker)
        Glide.tearDown()
    }

    private val screens = mutableListOf<Activity>()
    private val tracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, b: Bundle?) { screens += a }
        override fun onActivityDestroyed(a: Activity) { screens -= a }
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    }

    /** Makes an account on the server and stores its tokens as the app does after signing in. */
    fun signIn(phone: String = "13800138000", password: String = "pass1234"): Long {
        val id = server.createUser(phone, password)
        val tokens = server.tokenFor(id)
        PrefsStore.saveString(app, "token", "Bearer " + tokens.token)
        PrefsStore.saveString(app, "refresh_token", tokens.refreshToken)
        return id
    }

    /** Acts as account [id] from now on, as if it had signed in. */
    fun use(id: Long) = PrefsStore.saveString(app, "token", "Bearer " + server.tokenFor(id).token)

    /**
     * Runs the main thread until [done] holds and the app's requests in flight have answered (20 s at most):
     * the server may hold a change before the app has its answer.
     */
    fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        while ((runCatching(done).getOrNull() != true || requests.pending.get() > 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    companion object {
        /** Fuel's requests run here, counted, so that a test can wait for their answers. */
        private val requests = object : ThreadPoolExecutor(0, 64, 60, TimeUnit.SECONDS, SynchronousQueue()) {
            val pending = AtomicInteger()
            override fun execute(task: Runnable) { pending.incrementAndGet(); super.execute(task) }
            override fun afterExecute(r: Runnable?, t: Throwable?) { pending.decrementAndGet() }
        }
    }

    /** The next activity that the app starts, waited for. */
    fun nextStarted(): Intent? {
        var intent: Intent? = null
        waitFor { intent = intent ?: shadowOf(app).nextStartedActivity; intent != null }
        return intent
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
