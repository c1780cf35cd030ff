// Stand-in for the app's back end, which this project can't have: the REST API under /v1 (the
// envelope of models/Response), the chat WebSocket at /msg, the web pages /privacy, /service and
// /problems, uploaded files and the version's APK, and the sign-in web calls of WeChat, Weibo and
// QQ, all on one base url. It keeps its data in memory and computes every answer from what was
// sent and stored. Tests run it in-process (StubServer().start(), url, the seeding functions
// below); main() runs it alone and prints its url.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

class Tokens(val token: String, val refreshToken: String)

class StubServer {
    private val web = MockWebServer()
    private val routes = mutableListOf<Route>()
    internal val gson = Gson()

    /** Time as the server sees it (token expiry, vote windows, unlock weeks); tests may move it. */
    var clock: () -> Long = System::currentTimeMillis
    internal val tokenTtlMs = 2 * 3600_000L
    internal val voteWindowMs = 24 * 3600_000L
    /** The server's log; SMS codes are written here instead of being sent. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val smsLog: List<String> get() = synchronized(log) { log.filter { it.startsWith("SMS ") } }
    fun lastSmsCode(phone: String): String? = smsLog.lastOrNull { it.startsWith("SMS $phone ") }?.takeLast(6)

    val url: String get() = "http://127.0.0.1:${web.port}"

    fun start(port: Int = 0): StubServer {
        web.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        })
        web.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() = web.shutdown()

    internal var seq = 0L
    internal fun nid() = ++seq
    internal fun now() = clock()
    internal val users = LinkedHashMap<Long, User>()
    internal val tokens = HashMap<String, Token>()
    internal val refreshes = HashMap<String, Token>()
    internal val codes = HashMap<String, Pair<String, Long>>()
    internal val files = HashMap<String, Pair<String, ByteArray>>()
    internal var version = mapOf<String, Any?>()
    internal val wxTokens = HashMap<String, String>()
    internal val loginLogs = mutableListOf<LoginLog>()
    internal val reports = mutableListOf<List<String>>()
    internal val feedback = mutableListOf<Map<String, String>>()
    internal val follows = mutableListOf<Follow>()
    internal val boards = LinkedHashMap<Int, String>()
    internal val items = LinkedHashMap<Long, Item>()
    internal val cmts = mutableListOf<Cmt>()
    internal val collects = mutableListOf<Collect>()
    internal val drafts = LinkedHashMap<Long, Draft>()
    internal val notes = mutableListOf<Note>()
    internal val convs = mutableListOf<Conv>()
    internal val msgs = mutableListOf<Msg>()
    internal val sockets = HashMap<Long, MutableList<okhttp3.WebSocket>>()
    internal val txs = mutableListOf<Tx>()
    internal val lockRecs = mutableListOf<LockRec>()
    internal val unlocks = mutableListOf<Unlock>()
    internal val rewards = mutableListOf<Reward>()
    internal val paid = HashSet<String>()
    internal val zansTop = HashMap<Long, Long>()  // newest /zans id each user was sent

    init {
        accountRoutes(); contentRoutes(); messageRoutes(); walletRoutes()
        setVersion(1, "1.0")
    }

    // ---- seeding, for tests ----

    @Synchronized
    fun createUser(phone: String, password: String? = null, active: Boolean = true, nickname: String = "用户" + phone.takeLast(4)): Long =
        User(10000L + users.size + 1, phone, password, active, nickname, now()).also { users[it.id] = it }.id

    /** Signs the user in without the sign-in screens; store "Bearer " + token as the app does. */
    @Synchronized
    fun tokenFor(userId: Long): Tokens = issue(users.getValue(userId)).let { Tokens(it.access, it.refresh) }

    /** A deposit: adds to the balance and to the transactions as 充值. */
    @Synchronized
    fun giveBalance(userId: Long, amount: Double) {
        val u = users.getValue(userId)
        u.total += amount; txs += Tx(nid(), u, 1, amount, now())
    }

    /** The version record the app checks at start; the server builds and serves its APK. */
    @Synchronized
    fun setVersion(code: Int, name: String = "1.0.$code", force: Boolean = false, changelog: String = "") {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("version.txt")); it.write("$name ($code)".toByteArray()); it.closeEntry() }
        files["app-$code.apk"] = "application/vnd.android.package-archive" to out.toByteArray()
        version = mapOf("version_name" to name, "version_code" to code, "apk" to "app-$code.apk", "changelog" to changelog,
            "force_update" to force, "md5" to digest("MD5", out.toByteArray()))
    }

    @Synchronized
    fun addBoard(name: String): Int = (boards.size + 1).also { boards[it] = name }

    @Synchronized
    fun addPost(userId: Long, content: String, images: List<String> = listOf()): Long =
        Item(nid(), 0, users.getValue(userId), "", content, images, now()).also { it.publishedAt = it.at; items[it.id] = it }.id

    /** An article from its author's draft: still in its vote when [voting], else settled at the next call. */
    @Synchronized
    fun addArticle(userId: Long, title: String, content: String, boardId: Int = 0, voting: Boolean = false): Long =
        publish(users.getValue(userId), title, content, boardId, if (voting) voteWindowMs else 0).id

    /** A comment on a post or article, or a reply under comment [parent]; returns its id. */
    @Synchronized
    fun addComment(userId: Long, itemId: Long, content: String, parent: Long = 0): Long =
        Cmt(nid(), users.getValue(userId), items.getValue(itemId), cmts.firstOrNull { it.id == parent }, null, content, now()).also { cmts += it }.id

    /** The review of a real-name request: a name passes it, null rejects it. */
    @Synchronized
    fun reviewRealName(userId: Long, realName: String?, idNum: String = "") {
        val u = users.getValue(userId)
        u.real = if (realName == null) 3 else 2; u.realName = realName ?: ""; u.idNum = idNum
    }

    // ---- plumbing ----

    private class Route(val methods: List<String>, val rx: Regex, val open: Boolean, val h: Call.() -> Any?)

    /** Registers a handler; "{}" in the path is a numeric id. Handlers return the envelope's data or a MockResponse. */
    internal fun on(methods: String, path: String, open: Boolean = false, h: Call.() -> Any?) {
        routes += Route(methods.split(' '), Regex(path.replace("{}", "(\\d+)")), open, h)
    }

    @Synchronized
    internal fun handle(r: RecordedRequest): MockResponse {
        val path = r.requestUrl.encodedPath().trimEnd('/')
        var m: MatchResult? = null
        val route = routes.firstOrNull { r.method in it.methods && it.rx.matchEntire(path).also { x -> m = x } != null }
            ?: return envelope(404, mapOf("status" to "fail", "error_code" to 404, "error_msg" to "Not Found"))
        val c = Call(r, m!!.groupValues.drop(1))
        val res = try {
            settle()
            if (!route.open) c.me = bearer(r.getHeader("Authorization")) ?: fail(401, "登录已过期", 401)
            when (val out = route.h(c)) {
                is MockResponse -> out
                else -> envelope(200, mapOf("status" to "success", "data" to out))
            }
        } catch (f: Fail) {
            envelope(f.http, mapOf("status" to "fail", "error_code" to f.code, "error_msg" to f.message))
        } catch (e: RuntimeException) {
            log("ERROR ${r.method} ${r.path}: $e")
            envelope(500, mapOf("status" to "fail", "error_code" to 500, "error_msg" to e.toString()))
        }
        return if (r.method == "HEAD") res.setBody("") else res
    }

    internal fun envelope(code: Int, body: Any?): MockResponse =
        bytes("application/json; charset=utf-8", gson.toJson(body).toByteArray()).setResponseCode(code)

    internal fun bytes(type: String, b: ByteArray): MockResponse = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(b))

    internal fun log(line: String) { log += line; println("[stub] $line") }

    internal fun bearer(h: String?): User? =
        tokens[h?.removePrefix("Bearer ")?.trim()]?.takeIf { it.exp > now() }?.user

    internal fun issue(u: User): Token {
        val t = Token(u, hex(), hex(), now() + tokenTtlMs, now() + 30 * 86400_000L)
        tokens[t.access] = t; refreshes[t.refresh] = t
        return t
    }

    internal fun authRes(t: Token) = mapOf("token" to t.access, "expires_in" to "${tokenTtlMs / 1000}",
        "refresh_token" to t.refresh, "token_type" to "Bearer", "is_active" to t.user.active)

    internal fun user(id: Long): User = users[id] ?: fail(20003, "用户不存在")

    /** AuthorInfo of [u] as [v] sees it. */
    internal fun author(u: User, v: User?): MutableMap<String, Any?> = linkedMapOf("user_id" to u.id, "nickname" to u.nickname,
        "avatar" to u.avatar, "self_intro" to u.intro, "gender" to u.gender,
        "following" to follows.any { it.from === v && it.to === u }, "follow_me" to follows.any { it.from === u && it.to === v },
        "followers" to "${follows.count { it.to === u }}", "followings" to "${follows.count { it.from === u }}",
        "articles_count" to "${items.values.count { it.kind == 1 && it.author === u && it.state == 2 && !it.deleted }}",
        "nickname_changeable" to u.nickChangeable, "reg_date" to day(u.regAt))

    /** A page of a newest-first list after the item whose key is max_id. */
    internal fun <T> page(list: List<T>, c: Call, key: (T) -> Long): List<T> {
        val max = c.ql("max_id")
        val rest = if (max <= 0) list else list.indexOfFirst { key(it) == max }.let { i -> if (i >= 0) list.drop(i + 1) else list.filter { key(it) < max } }
        return rest.take(c.ql("count", 15).toInt())
    }

    internal fun png(w: Int, h: Int, draw: (Graphics2D) -> Unit): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { draw(this); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}

class Fail(val code: Int, msg: String, val http: Int = 200) : Exception(msg)

internal fun fail(code: Int, msg: String, http: Int = 200): Nothing = throw Fail(code, msg, http)

class Part(val name: String, val filename: String?, val type: String, val bytes: ByteArray) {
    val text get() = String(bytes, Charsets.UTF_8)
}

class Call internal constructor(val req: RecordedRequest, val g: List<String>) {
    val raw: ByteArray = req.body.readByteArray()
    val json: JsonObject = runCatching { JsonParser().parse(String(raw, Charsets.UTF_8)).asJsonObject }.getOrElse { JsonObject() }
    internal lateinit var me: User
    val parts: List<Part> by lazy { multipart(req.getHeader("Content-Type"), raw) }
    fun q(n: String): String? = req.requestUrl.queryParameter(n)
    fun ql(n: String, d: Long = 0) = q(n)?.toLongOrNull() ?: d
    /** A body field, from the JSON or from a multipart form field. */
    fun s(n: String): String = json.str(n).ifEmpty { parts.firstOrNull { it.name == n && it.filename == null }?.text ?: "" }
    fun l(n: String) = s(n).toDoubleOrNull()?.toLong() ?: 0L
    fun id(i: Int) = g[i].toLong()
}

internal fun JsonObject.str(n: String): String =
    get(n)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""

internal fun multipart(type: String?, raw: ByteArray): List<Part> {
    val b = type?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return listOf()
    return String(raw, Charsets.ISO_8859_1).split("--$b").mapNotNull { seg ->
        val i = seg.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        val head = seg.substring(0, i)
        fun h(rx: String) = Regex(rx).find(head)?.groupValues?.get(1)
        Part(h("(?<![a-z])name=\"([^\"]*)\"") ?: return@mapNotNull null, h("filename=\"([^\"]*)\""),
            h("(?i)content-type:\\s*(\\S+)") ?: "", seg.substring(i + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
}

class User(val id: Long, var phone: String, var password: String?, var active: Boolean, var nickname: String, val regAt: Long) {
    var avatar = ""; var intro = ""; var gender = 2; var nickChangeable = true; var inviter = 0L; var deviceToken = ""
    var wx = ""; var wxUnion = ""; var wxNick = ""; var qq = ""; var qqNick = ""; var wb = ""; var wbNick = ""
    var total = 0.0; var lock = 0.0; var boards = listOf<Int>()
    var real = 0; var realName = ""; var idNum = ""; var realImages = listOf<ByteArray>()
    val invCode get() = (id * 7919 + 60466176).toString(36).uppercase()
}

class Token(val user: User, val access: String, val refresh: String, val exp: Long, val refreshExp: Long)

private val random = SecureRandom()
internal fun hex(n: Int = 16) = ByteArray(n).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
internal fun digest(alg: String, b: ByteArray) = MessageDigest.getInstance(alg).digest(b).joinToString("") { "%02x".format(it) }
internal fun hash(s: String) = digest("SHA-1", s.toByteArray())
internal fun day(t: Long): String = SimpleDateFormat("yyyy-MM-dd").format(Date(t))
internal fun dayStart(t: Long): Long = Calendar.getInstance().apply {
    timeInMillis = t; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis
/** Amounts: at most 4 decimals, no trailing zeros. */
internal fun amt(d: Double): String = BigDecimal.valueOf(d).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
internal fun fmt(d: Double): String = BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).toPlainString()

fun main(args: Array<String>) {
    println(StubServer().start(args.firstOrNull()?.toInt() ?: 0).url)
}
