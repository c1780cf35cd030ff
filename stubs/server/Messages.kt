// Messages of the stand-in back end (see StubServer.kt): the likes, comments and reposts that
// others made on a user's content, unread counts, and chat: conversations, their messages and
// the WebSocket at /msg that stores a sent message and hands it to the other side's sockets.
package stubs.server

import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

class Note(val id: Long, val to: User, val from: User, val feed: String, val type: Int, val item: Item,
           val comment: String, val base: String, val reposted: Long, val at: Long) { var read = false }
class Conv(val id: Long, val a: User, val b: User) {
    val read = HashMap<Long, Long>()
    fun other(u: User) = if (a === u) b else a
}
class Msg(val id: Long, val conv: Conv, val from: User, val content: String, val type: Int, val at: Long)

/** Tells [to] what [from] did; type follows NewsItem.target_type of the feed. */
internal fun StubServer.notify(to: User, from: User, feed: String, type: Int, item: Item, comment: String = "", base: String = "", reposted: Long = 0) {
    if (to !== from) notes += Note(nid(), to, from, feed, type, item, comment, base, reposted, now())
}

internal fun StubServer.messageRoutes() {
    fun unread(cv: Conv, u: User) = msgs.count { it.conv === cv && it.from !== u && it.id > (cv.read[u.id] ?: 0) }
    fun conv(me: User, o: User) = convs.firstOrNull { (it.a === me && it.b === o) || (it.a === o && it.b === me) }
        ?: Conv(nid(), me, o).also { convs += it }
    fun convView(cv: Conv, u: User): Map<String, Any?> {
        val last = msgs.lastOrNull { it.conv === cv }
        return mapOf("id" to cv.id, "user" to author(cv.other(u), u), "content" to (last?.content ?: ""), "content_type" to (last?.type ?: 0),
            "content_created_at" to (last?.at ?: 0L), "created_at" to (last?.at ?: 0L), "unread_count" to unread(cv, u))
    }
    fun msgView(m: Msg, u: User, prev: Msg?) = mapOf("id" to m.id, "user" to author(m.from, u), "content" to m.content,
        "content_type" to m.type, "created_at" to m.at, "is_self" to (m.from === u), "is_show_time" to (prev == null || m.at - prev.at > 5 * 60_000))
    fun mine(id: Long, u: User) = convs.firstOrNull { it.id == id && (it.a === u || it.b === u) } ?: fail(20007, "会话不存在")
    fun chat(u: User, text: String) {
        val j = runCatching { JsonParser().parse(text).asJsonObject }.getOrNull() ?: return
        val content = j.str("content").ifEmpty { return }
        val cv = convs.firstOrNull { "${it.id}" == j.str("chat_id") && (it.a === u || it.b === u) }
            ?: j.str("msg_to").toDoubleOrNull()?.let { users[it.toLong()] }?.takeIf { it !== u }?.let { conv(u, it) } ?: return
        val prev = msgs.lastOrNull { it.conv === cv }
        val m = Msg(nid(), cv, u, content, j.str("msg_type").toDoubleOrNull()?.toInt() ?: 0, now()).also { msgs += it }
        cv.read[u.id] = m.id
        val o = cv.other(u)
        val out = gson.toJson(mapOf("chat_id" to cv.id, "message" to msgView(m, o, prev)))
        sockets[o.id]?.forEach { it.send(out) }
    }

    on("GET", "/v1/msg/unread") {
        fun n(f: String) = notes.count { it.to === me && it.feed == f && !it.read }
        mapOf("msg_repost" to n("reposts"), "msg_like" to n("likes"), "msg_comment" to n("comments"),
            "msg_chat" to convs.filter { it.a === me || it.b === me }.sumOf { unread(it, me) })
    }
    on("GET", "/v1/msg/(likes|comments|reposts)") {
        page(notes.filter { it.to === me && it.feed == g[0] }.reversed(), this) { it.id }.map { n ->
            mapOf("id" to n.id, "user" to author(n.from, me), "created_at" to n.at, "is_read" to n.read, "target_type" to n.type,
                "from_user_id" to n.from.id, "from_nickname" to n.from.nickname, "to_user_id" to me.id, "to_nickname" to me.nickname,
                "comment" to n.comment, "base_comment" to mapOf("comment" to n.base), "reposted_id" to n.reposted,
                "origin" to mapOf("id" to n.item.id, "image" to n.item.images.firstOrNull().orEmpty(), "title" to n.item.title,
                    "content" to plain(n.item.content), "zanmsg_type" to n.item.kind))
        }
    }
    on("PUT", "/v1/msg/(likes|comments|reposts)/read_all") { notes.filter { it.to === me && it.feed == g[0] }.forEach { it.read = true }; null }
    on("GET", "/v1/user/conversations") {
        val with = ql("user_id")
        if (with > 0) convView(conv(me, user(with).takeIf { it !== me } ?: fail(20011, "不能和自己聊天")), me)
        else convs.filter { (it.a === me || it.b === me) && msgs.any { m -> m.conv === it } }
            .sortedByDescending { cv -> msgs.last { it.conv === cv }.id }.map { convView(it, me) }
    }
    on("GET", "/v1/user/conversations/{}/messages") {
        val all = msgs.filter { it.conv === mine(id(0), me) }
        page(all.indices.reversed().toList(), this) { all[it].id }.map { msgView(all[it], me, all.getOrNull(it - 1)) }
    }
    on("PUT", "/v1/user/conversations/{}/read_all") {
        val cv = mine(id(0), me)
        cv.read[me.id] = msgs.lastOrNull { it.conv === cv }?.id ?: 0; null
    }
    on("GET", "/msg") {
        val u = me
        MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            fun drop(ws: WebSocket) = synchronized(this@messageRoutes) { sockets[u.id]?.remove(ws) }
            override fun onOpen(ws: WebSocket, response: Response) { synchronized(this@messageRoutes) { sockets.getOrPut(u.id) { mutableListOf() } += ws } }
            override fun onMessage(ws: WebSocket, text: String) { synchronized(this@messageRoutes) { chat(u, text) } }
            override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(1000, null); drop(ws) }
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) { drop(ws) }
        })
    }
}
