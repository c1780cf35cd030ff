// Accounts of the stand-in back end (see StubServer.kt): sign-in by SMS code or password,
// registration and invitation codes, tokens, WeChat/QQ/Weibo binding and their web calls,
// profiles, follows, login logs, password, real-name review, reports, feedback, uploads,
// the version record and the web pages.
package stubs.server

import okhttp3.mockwebserver.MockResponse
import java.awt.Color

class LoginLog(val id: Int, val user: User, val device: String, val at: Long)
class Follow(val from: User, val to: User, val at: Long)

internal fun StubServer.accountRoutes() {
    fun byPhone(p: String) = users.values.firstOrNull { it.phone == p }
    fun code(c: Call, symbol: Int, phone: String = c.s("phone_number")) {
        val v = codes["$phone:$symbol"]?.takeIf { it.first == c.s("sms_code") && it.second > now() } ?: fail(20001, "验证码错误或已过期")
        codes.remove("$phone:$symbol", v)
    }
    fun session(u: User, c: Call): Map<String, Any?> {
        loginLogs += LoginLog(loginLogs.size + 1, u, c.s("device").ifEmpty { "未知" }, now())
        return authRes(issue(u))
    }
    fun inviter(code: String, u: User?) = users.values.firstOrNull { it.invCode == code.uppercase() && it !== u && it.active }
        ?: fail(20005, "邀请码无效")
    fun activate(u: User, by: User) {
        u.active = true; u.inviter = by.id
        pay(by, 4, 5.0, "inv:${u.id}")
    }
    fun register(c: Call, symbol: Int): User {
        code(c, symbol)
        val inv = c.s("invitation_code").takeIf { it.isNotEmpty() }?.let { inviter(it, null) }
        val u = users.getValue(createUser(c.s("phone_number"), active = false))
        if (inv != null) activate(u, inv)
        return u
    }
    fun third(type: Int, id: String) = users.values.firstOrNull { id.isNotEmpty() && id == when (type) { 0 -> it.wx; 1 -> it.qq; else -> it.wb } }
    fun bind(u: User, type: Int, c: Call) {
        val id = c.s(listOf("wx_openid", "qq_openid", "wb_access_token")[type]).ifEmpty { fail(20011, "参数错误") }
        if (third(type, id).let { it != null && it !== u }) fail(20012, "该账号已绑定其他用户")
        val nick = c.s("nickname")
        when (type) { 0 -> { u.wx = id; u.wxUnion = c.s("wx_unionid"); u.wxNick = nick }; 1 -> { u.qq = id; u.qqNick = nick }; else -> { u.wb = id; u.wbNick = nick } }
        if (u.avatar.isEmpty()) u.avatar = c.s("avatar")
    }
    val kinds = listOf("wx", "qq", "wb")

    on("HEAD", "/v1/user", open = true) { MockResponse().setResponseCode(if (byPhone(q("phone_number") ?: "") != null) 200 else 204) }
    on("HEAD", "/v1/user/(wx|qq)", open = true) {
        MockResponse().setResponseCode(if (third(kinds.indexOf(g[0]), q("${g[0]}_openid") ?: "") != null) 200 else 204)
    }
    on("POST", "/v1/sms_sender", open = true) {
        val phone = s("phone").takeIf { Regex("1\\d{10}").matches(it) } ?: fail(20011, "手机号不正确")
        val v = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
        codes["$phone:${s("sms_symbol")}"] = v to now() + 5 * 60_000
        log("SMS $phone (sms_symbol ${s("sms_symbol")}): $v")
        null
    }
    on("POST", "/v1/token", open = true) {
        val u = byPhone(s("phone_number")) ?: fail(20003, "用户不存在")
        if (json.has("password")) {
            if (u.password == null) fail(20002, "未设置密码，请使用验证码登录")
            if (u.password != s("password")) fail(20002, "密码错误")
        } else code(this, 1)
        session(u, this)
    }
    on("POST", "/v1/user", open = true) {
        if (byPhone(s("phone_number")) != null) fail(20004, "该手机号已注册")
        session(register(this, 2), this)
    }
    on("POST", "/v1/refresh_token", open = true) {
        val t = refreshes.remove(s("refresh_token"))?.takeIf { it.refreshExp > now() } ?: fail(403, "登录已过期", 403)
        tokens.remove(t.access)
        authRes(issue(t.user))
    }
    on("POST", "/v1/user/inv_bind") {
        if (me.active) fail(20013, "账号已激活")
        activate(me, inviter(s("invitation_code"), me)); null
    }
    on("POST", "/v1/token/(wx|qq)", open = true) {
        session(third(kinds.indexOf(g[0]), s("${g[0]}_openid")) ?: fail(20003, "该账号未绑定"), this)
    }
    on("POST", "/v1/user/(wx|qq|wb)", open = true) {
        val u = byPhone(s("phone_number"))?.also { code(this, 2) } ?: register(this, 2).also { it.nickname = s("nickname").ifEmpty { it.nickname } }
        bind(u, kinds.indexOf(g[0]), this)
        session(u, this)
    }
    on("POST", "/v1/user/bind") { bind(me, l("type").toInt().coerceIn(0, 2), this); null }
    on("DELETE", "/v1/user/unbind/{}") {
        when (id(0).toInt()) {
            0 -> { if (me.wx.isEmpty()) fail(20007, "未绑定微信"); me.wx = ""; me.wxUnion = ""; me.wxNick = "" }
            1 -> { if (me.qq.isEmpty()) fail(20007, "未绑定QQ"); me.qq = ""; me.qqNick = "" }
            else -> { if (me.wb.isEmpty()) fail(20007, "未绑定微博"); me.wb = ""; me.wbNick = "" }
        }
        null
    }
    on("GET", "/v1/user/third_party_accounts") {
        mapOf("user_id" to me.id, "wx_openid" to me.wx, "wx_unionid" to me.wxUnion, "qq_openid" to me.qq, "wb_access_token" to me.wb,
            "wx_nickname" to me.wxNick, "qq_nickname" to me.qqNick, "wb_nickname" to me.wbNick)
    }
    on("GET", "/v1/user/password/status") { mapOf("is_set" to (me.password != null)) }
    on("POST", "/v1/user/password/reset") {
        val pass = s("new_password").ifEmpty { fail(20011, "请输入新密码") }
        if (json.has("sms_code")) code(this, 3, me.phone)
        else if (me.password == null || me.password != s("old_password")) fail(20002, "原密码错误")
        me.password = pass; null
    }
    on("GET", "/v1/user/login_logs") {
        page(loginLogs.filter { it.user === me }.reversed(), this) { it.id.toLong() }
            .map { mapOf("ID" to it.id, "device" to it.device, "login_time" to it.at) }
    }
    on("GET", "/v1/user/info") { author(me, me) }
    on("GET", "/v1/user/info/{}") { author(user(id(0)), me) }
    on("PUT", "/v1/user/info") {
        if (json.has("nickname") && s("nickname") != me.nickname) {
            if (!me.nickChangeable) fail(20014, "昵称只能修改一次")
            me.nickname = s("nickname").trim().ifEmpty { fail(20011, "昵称不能为空") }; me.nickChangeable = false
        }
        if (json.has("self_intro")) me.intro = s("self_intro")
        if (json.has("gender")) me.gender = l("gender").toInt()
        if (json.has("avatar")) me.avatar = s("avatar")
        author(me, me)
    }
    on("PUT", "/v1/user/device_token") { me.deviceToken = s("device_token"); null }
    on("POST PUT", "/v1/user/following/{}") {
        val u = user(id(0))
        if (u === me) fail(20011, "不能关注自己")
        if (follows.none { it.from === me && it.to === u }) follows += Follow(me, u, now())
        author(u, me)
    }
    on("DELETE", "/v1/user/following/{}") { val u = user(id(0)); follows.removeAll { it.from === me && it.to === u }; author(u, me) }
    for ((p, mine) in listOf("followings" to true, "followers" to false)) on("GET", "/v1/user/$p") {
        val u = user(ql("user_id", me.id))
        page(follows.filter { (if (mine) it.from else it.to) === u }.reversed(), this) { it.at }
            .map { author(if (mine) it.to else it.from, me).apply { put("followed_at", it.at) } }
    }
    on("GET", "/v1/user/inv_code") { mapOf("inv_code" to me.invCode) }
    on("GET", "/v1/user/inv_img") {
        val bits = hash(me.invCode)
        bytes("image/png", png(360, 640) { gr ->
            gr.color = Color(0xF7931E); gr.fillRect(0, 0, 360, 640)
            gr.color = Color.WHITE; gr.fillRect(54, 180, 252, 252)
            gr.color = Color(0x333333)
            for (i in 0 until 49) if (bits[i % 40].digitToInt(16) shr (i / 40) and 1 == 1) gr.fillRect(68 + i % 7 * 32, 194 + i / 7 * 32, 32, 32)
        })
    }
    on("GET", "/v1/user/realname_auth") {
        mapOf("status" to me.real, "real_name" to me.realName, "id_num" to me.idNum.replace(Regex("(?<=.{3}).(?=.{4})"), "*"))
    }
    on("POST", "/v1/user/realname_auth") {
        if (me.real == 2) fail(20013, "已通过实名认证")
        val f = parts.firstOrNull { it.name == "front_image" }; val b = parts.firstOrNull { it.name == "back_image" }
        if (f == null || b == null || f.bytes.isEmpty() || b.bytes.isEmpty()) fail(20011, "请上传身份证正反面照片")
        me.real = 1; me.realImages = listOf(f.bytes, b.bytes)
        mapOf("status" to me.real)
    }
    fun reported(c: Call) = reports.any { it == listOf("${c.me.id}", c.s("target_type").ifEmpty { c.q("target_type") ?: "" }, c.s("target_id").ifEmpty { c.q("target_id") ?: "" }) }
    on("GET", "/v1/report") { if (reported(this)) fail(20010, "您已举报过该内容，我们会在具体结果确定后通知您"); null }
    on("POST", "/v1/report") {
        if (reported(this)) fail(20010, "您已举报过该内容，我们会在具体结果确定后通知您")
        if (s("target_id").isEmpty()) fail(20011, "参数错误")
        reports += listOf("${me.id}", s("target_type"), s("target_id"))
        log("REPORT by ${me.id} on ${s("target_type")}:${s("target_id")} reason ${s("reason_type")}: ${s("description")} (${parts.count { it.filename != null }} images)")
        mapOf("id" to reports.size)
    }
    on("POST", "/v1/feedback") {
        if (s("content").isBlank()) fail(20011, "请填写反馈内容")
        feedback += mapOf("user" to "${me.id}", "contact" to s("contact"), "content" to s("content"), "device_info" to s("device_info"))
        log("FEEDBACK ${feedback.size} from ${me.id} (${s("contact")}, ${s("device_info")}): ${s("content")}")
        mapOf("id" to feedback.size)
    }
    on("POST", "/v1/upload/image") {
        val p = parts.firstOrNull { it.filename != null } ?: parts.firstOrNull() ?: fail(20011, "请选择图片")
        val ext = Regex("(png|gif|jpe?g|webp)").find(p.type + p.filename.orEmpty().substringAfterLast('.'))?.value ?: "jpg"
        val key = digest("SHA-1", p.bytes).take(20) + ".$ext"
        files[key] = p.type.ifEmpty { "image/$ext" } to p.bytes
        mapOf("image_info" to mapOf("key" to key, "style" to "", "src" to "$url/files/$key"))
    }
    on("GET", "/files/([^/]+)", open = true) { files[g[0]]?.let { bytes(it.first, it.second) } ?: MockResponse().setResponseCode(404) }
    on("GET", "/avatar/([^/]+)\\.png", open = true) {
        val c = Color(hash(g[0]).take(6).toInt(16))
        bytes("image/png", png(96, 96) { it.color = c; it.fillRect(0, 0, 96, 96) })
    }
    on("GET", "/v1/version", open = true) { version - "apk" + ("download_url" to "$url/files/${version["apk"]}") }
    for ((p, t) in listOf("privacy" to "隐私政策", "service" to "用户服务协议", "problems" to "常见问题")) on("GET", "/$p", open = true) {
        bytes("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$t</title></head><body><h1>$t</h1></body></html>".toByteArray())
    }

    // The sign-in web calls of WeChat, Weibo and QQ, answered without the envelope.
    fun raw(m: Map<String, Any?>) = envelope(200, m)
    /**
     * Any non-empty code is accepted, and the same code always yields the same openid and unionid;
     * appid and secret are not read. WeChat checks both and answers with an error for a code it
     * did not issue or one already used.
     */
    on("GET", "/sns/oauth2/access_token", open = true) {
        val code = q("code")?.takeIf { it.isNotEmpty() } ?: return@on raw(mapOf("errcode" to 40029, "errmsg" to "invalid code"))
        val openid = "o" + hash("wx:$code").take(27)
        val at = hex()
        // The token stays in wxTokens for as long as the server runs, although the answer says
        // expires_in 7200. A WeChat access token lapses after that many seconds.
        wxTokens[at] = openid
        raw(mapOf("access_token" to at, "expires_in" to 7200, "refresh_token" to hex(), "openid" to openid,
            "scope" to "snsapi_userinfo", "unionid" to "u" + hash("union:$openid").take(27)))
    }
    on("GET", "/sns/userinfo", open = true) {
        val openid = wxTokens[q("access_token")]?.takeIf { it == q("openid") } ?: return@on raw(mapOf("errcode" to 40001, "errmsg" to "invalid credential"))
        raw(mapOf("openid" to openid, "nickname" to "微信用户" + openid.takeLast(4), "sex" to 1, "province" to "", "city" to "", "country" to "",
            "headimgurl" to "$url/avatar/$openid.png", "unionid" to "u" + hash("union:$openid").take(27)))
    }
    /**
     * Any non-empty access_token passes, and the profile is made up from uid, or from screen_name
     * taken as the id. Weibo checks the token, and for screen_name it looks up the user by that
     * name.
     */
    on("GET", "/2/users/show.json", open = true) {
        val uid = (q("uid") ?: q("screen_name"))?.takeIf { it.isNotEmpty() && q("access_token").orEmpty().isNotEmpty() }
            ?: return@on raw(mapOf("error_code" to 21301, "error" to "auth failed"))
        raw(mapOf("id" to uid, "screen_name" to "微博用户" + uid.takeLast(4), "name" to "微博用户" + uid.takeLast(4), "avatar_large" to "$url/avatar/wb$uid.png"))
    }
    /**
     * oauth_consumer_key is not read, and any non-empty access_token passes with any openid. QQ
     * needs the app id in oauth_consumer_key and checks that the token belongs to that openid.
     */
    on("GET", "/user/get_user_info", open = true) {
        val openid = q("openid")?.takeIf { it.isNotEmpty() && q("access_token").orEmpty().isNotEmpty() }
            ?: return@on raw(mapOf("ret" to -1, "msg" to "client request's parameters are invalid"))
        val avatar = "$url/avatar/qq$openid.png"
        raw(mapOf("ret" to 0, "msg" to "", "nickname" to "QQ用户" + openid.takeLast(4), "figureurl" to avatar, "figureurl_1" to avatar,
            "figureurl_2" to avatar, "figureurl_qq_1" to avatar, "figureurl_qq_2" to avatar))
    }
}
