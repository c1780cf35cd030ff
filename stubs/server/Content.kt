// Content of the stand-in back end (see StubServer.kt): posts (zanmsgs) and articles, which go
// through a vote before they are published, drafts, boards, comments and replies, likes,
// collections, reposts, feeds, search, and the scores drawn from votes (mei, accuracy, weights).
package stubs.server

/** A post (kind 0) or an article (kind 1); an article's state is 0 voting, 2 published, 3 rejected. */
class Item(val id: Long, val kind: Int, val author: User, var title: String, var content: String, var images: List<String>, val at: Long) {
    val likes = LinkedHashMap<Long, Long>()
    val votes = LinkedHashMap<Long, Vote>()
    var src: Item? = null
    var board = 0; var ends = 0L; var state = 2; var publishedAt = 0L; var deleted = false
    val time get() = if (kind == 1) publishedAt else at
}
class Vote(val id: Long, val user: User, val action: Int, val weight: Double, val at: Long)
class Cmt(val id: Long, val user: User, val item: Item, val parent: Cmt?, val to: Cmt?, val content: String, val at: Long) {
    val likes = LinkedHashMap<Long, Long>(); var deleted = false
}
class Collect(val id: Long, val user: User, val item: Item, val at: Long)
class Draft(val id: Long, val user: User, var title: String, var content: String, var at: Long)

internal fun plain(html: String) = html.replace(Regex("<[^>]+>"), "").replace("&nbsp;", " ").trim()
internal fun weight(u: User) = 1 + u.lock / 100
internal fun correct(i: Item, v: Vote) = (v.action == 0 && i.state == 2) || (v.action == 1 && i.state == 3)

internal fun StubServer.publish(u: User, title: String, content: String, board: Int, window: Long): Item {
    if (title.isBlank() || plain(content).isEmpty()) fail(20016, "标题和内容不能为空")
    val i = Item(nid(), 1, u, title, content, Regex("<img[^>]+src=\"([^\"]+)\"").findAll(content).map { it.groupValues[1] }.toList(), now())
    i.board = board.takeIf { it in boards } ?: 0; i.state = 0; i.ends = i.at + window
    items[i.id] = i
    return i
}

/** Ends the votes whose window has passed: more up than down weight publishes, and pays author and right voters. */
internal fun StubServer.settle() {
    for (i in items.values.filter { it.kind == 1 && it.state == 0 && it.ends <= now() }) {
        val net = i.votes.values.sumOf { if (it.action == 0) it.weight else -it.weight }
        i.state = if (net >= 0) 2 else 3; i.publishedAt = i.ends
        if (i.state == 2 && !i.deleted) pay(i.author, 3, 10.0, "creation:${i.id}")
        for (v in i.votes.values) if (correct(i, v)) pay(v.user, 2, v.weight, "vote:${v.id}")
    }
}

internal fun StubServer.item(kind: Int, id: Long): Item =
    items[id]?.takeIf { it.kind == kind && !it.deleted } ?: fail(20007, if (kind == 0) "该动态不存在" else "该文章不存在")

internal fun kindOf(w: String) = if (w == "zanmsgs") 0 else 1

/** One view of a post or article, holding the fields of ZansOrigin, BrowseDetail and VoteDetail. */
internal fun StubServer.view(i: Item, v: User?, deep: Boolean = true): MutableMap<String, Any?> {
    val mine = v?.let { i.votes[it.id] }
    fun sum(a: Int) = fmt(i.votes.values.filter { it.action == a }.sumOf { it.weight })
    return linkedMapOf("id" to i.id, "author" to author(i.author, v), "title" to i.title, "content" to i.content,
        "truncate" to (i.kind == 0 && i.content.length > 140), "images" to i.images, "image_thumbs" to i.images,
        "likes" to "${i.likes.size}", "like" to (v != null && v.id in i.likes),
        "reposts" to "${items.values.count { it.src === i && !it.deleted }}", "comments" to "${cmts.count { it.item === i && !it.deleted && it.parent?.deleted != true }}",
        "collects" to "${collects.count { it.item === i }}", "collected" to collects.any { it.item === i && it.user === v },
        "created_at" to i.at, "published_at" to i.publishedAt, "vote_terminal_at" to i.ends,
        "countdown" to maxOf(0L, (i.ends - now()) / 1000), "status" to i.state, "board_name" to (boards[i.board] ?: ""),
        "upvote_weight" to sum(0), "downvote_weight" to sum(1), "self" to (i.author === v), "action" to (mine?.action ?: -1),
        "vote_result" to mine?.let { mapOf("vote_weight" to fmt(it.weight), "income" to if (correct(i, it)) it.weight else 0.0) },
        "repost_overview" to i.src?.takeIf { deep }?.let { s ->
            (if (s.deleted) linkedMapOf<String, Any?>("id" to s.id, "content" to "原内容已删除") else view(s, v, false)).apply { put("source_type", s.kind) }
        })
}

internal fun StubServer.zans(i: Item, v: User?) = mapOf("id" to i.id, "type" to i.kind, "origin" to view(i, v))

internal fun StubServer.contentRoutes() {
    fun shown() = items.values.filter { !it.deleted && it.state == 2 }.sortedByDescending { it.time }
    fun order(l: List<Cmt>, t: Long) = when (t) {
        2L -> l.sortedWith(compareByDescending<Cmt> { it.likes.size }.thenByDescending { it.id })
        1L -> l.sortedBy { it.id }
        else -> l.sortedByDescending { it.id }
    }
    fun replies(x: Cmt) = cmts.filter { it.parent === x && !it.deleted }
    fun cview(x: Cmt, c: Call): Map<String, Any?> = linkedMapOf("id" to x.id, "user" to author(x.user, c.me), "content" to x.content,
        "created_at" to x.at, "likes" to "${x.likes.size}", "like" to (c.me.id in x.likes),
        "reply_to" to x.to?.takeIf { it !== x.parent }?.let { mapOf("user_id" to it.user.id, "nickname" to it.user.nickname) },
        "replies_count" to replies(x).size,
        "reply_overview" to if (x.parent == null) order(replies(x), c.ql("order_type")).take(3).map { cview(it, c) } else listOf<Any>())
    fun list(i: Item, parent: Cmt?, c: Call, skip: Long) =
        order(if (parent == null) cmts.filter { it.item === i && it.parent == null && !it.deleted } else replies(parent), c.ql("order_type"))
            .drop(skip.toInt()).take(c.ql("count", 15).toInt()).map { cview(it, c) }
    fun cmt(id: Long) = cmts.firstOrNull { it.id == id && !it.deleted && !it.item.deleted } ?: fail(20007, "该评论不存在")
    fun add(i: Item, parent: Cmt?, c: Call): Map<String, Any?> {
        val text = c.s("comment").trim().ifEmpty { fail(20011, "评论内容不能为空") }
        val to = c.l("to_comment_id").takeIf { it > 0 }?.let { cmt(it) }
        val x = Cmt(nid(), c.me, i, parent, to, text, now()).also { cmts += it }
        if (parent == null) notify(i.author, c.me, "comments", i.kind, i, text)
        else (to ?: parent).let { notify(it.user, c.me, "comments", 2 + i.kind, i, text, it.content) }
        return cview(x, c)
    }
    fun repost(src: Item, c: Call): Map<String, Any?> {
        val text = c.s("comment").trim()
        val p = Item(nid(), 0, c.me, "", text, listOf(), now()).also { it.src = src; it.publishedAt = it.at; items[it.id] = it }
        if (c.json.str("sync_comments") == "true" && text.isNotEmpty()) cmts += Cmt(nid(), c.me, src, null, null, text, now())
        notify(src.author, c.me, "reposts", src.kind, src, text, reposted = p.id)
        return view(p, c.me)
    }

    // posts and articles
    on("POST", "/v1/zanmsgs") {
        val images = (json.get("images") as? com.google.gson.JsonArray)?.map { it.asString } ?: listOf()
        if (s("content").isBlank() && images.isEmpty()) fail(20011, "内容不能为空")
        view(items.getValue(addPost(me.id, s("content"), images)), me)
    }
    on("GET", "/v1/zanmsgs/{}") { view(item(0, id(0)), me) }
    on("DELETE", "/v1/(zanmsgs|articles)/{}") {
        val i = item(kindOf(g[0]), id(1))
        if (i.author !== me) fail(20008, "无权删除")
        i.deleted = true; null
    }
    on("GET", "/v1/articles/settled/{}") { view(item(1, id(0)), me) }
    on("GET", "/v1/articles/voting/{}") { view(item(1, id(0)), me) }
    on("GET", "/v1/articles/voting/{}/next_random") {
        items.values.filter { it.kind == 1 && it.state == 0 && !it.deleted && it.id != id(0) && it.author !== me && me.id !in it.votes &&
            (q("ignore_board") == "true" || me.boards.isEmpty() || it.board in me.boards) }.randomOrNull()?.let { view(it, me) }
    }
    on("POST", "/v1/articles/vote") {
        val i = item(1, l("article_id"))
        if (i.state != 0) fail(20015, "投票已结束")
        if (i.author === me) fail(20008, "不能给自己的文章投票")
        if (me.id in i.votes) fail(20009, "已经投过票了")
        i.votes[me.id] = Vote(nid(), me, if (l("action") == 1L) 1 else 0, weight(me), now()); null
    }
    on("POST", "/v1/articles") {
        val d = drafts[l("draft_id")]?.takeIf { it.user === me } ?: fail(20007, "草稿不存在")
        publish(me, d.title, d.content, l("board_id").toInt(), voteWindowMs).also { drafts.remove(d.id) }.let { view(it, me) }
    }

    // likes, collections, reposts
    on("PUT POST", "/v1/(zanmsgs|articles)/{}/like") {
        val i = item(kindOf(g[0]), id(1))
        if (i.likes.put(me.id, now()) == null) { notify(i.author, me, "likes", i.kind, i); if (i.author !== me) pay(i.author, 1, 0.1, "like:${i.id}:${me.id}") }
        null
    }
    on("DELETE", "/v1/(zanmsgs|articles)/{}/like") { item(kindOf(g[0]), id(1)).likes.remove(me.id); null }
    on("PUT POST", "/v1/(zanmsgs|articles)/{}/collection") {
        val i = item(kindOf(g[0]), id(1))
        if (collects.none { it.item === i && it.user === me }) collects += Collect(nid(), me, i, now())
        null
    }
    on("DELETE", "/v1/(zanmsgs|articles)/{}/collection") { val i = items[id(1)]; collects.removeAll { it.item === i && it.user === me }; null }
    on("DELETE", "/v1/collections/{}") { if (!collects.removeAll { it.id == id(0) && it.user === me }) fail(20007, "收藏不存在"); null }
    on("GET", "/v1/collections") {
        val t = ql("type")
        val mine = collects.filter { it.user === me && (t < 0 || it.item.kind.toLong() == t) }.reversed()
        if (t < 0) page(mine.filter { !it.item.deleted }, this) { it.item.id }.map { mapOf("id" to it.id, "type" to it.item.kind, "origin" to view(it.item, me)) }
        else page(mine, this) { it.id }.map { x ->
            val i = x.item.takeUnless { it.deleted }
            mapOf("id" to x.id, "status" to if (i?.state == 0) 1 else 0, "article_id" to (i?.takeIf { it.kind == 1 }?.id ?: 0),
                "zanmsg_id" to (i?.takeIf { it.kind == 0 }?.id ?: 0), "repost_overview" to i?.let { view(it, me)["repost_overview"] },
                "title" to x.item.title, "content" to plain(x.item.content), "image_thumbs" to x.item.images, "collected" to true, "created_at" to x.at)
        }
    }
    on("POST", "/v1/zanmsgs/{}/repost") { repost(item(0, id(0)), this) }
    on("POST", "/v1/articles/repost") { repost(item(1, ql("article_id")), this) }

    // comments and replies
    on("GET", "/v1/zanmsgs/{}/comments") { list(item(0, id(0)), null, this, ql("offset")) }
    on("GET", "/v1/articles/comments") { list(item(1, ql("article_id")), null, this, ql("offset")) }
    on("GET", "/v1/zanmsgs/{}/comments/{}/replies") { cmt(id(1)).let { list(it.item, it, this, ql("offset")) } }
    on("GET", "/v1/articles/comments/{}/replies") { cmt(id(0)).let { list(it.item, it, this, ql("max_id")) } }
    on("POST", "/v1/zanmsgs/{}/comments") { add(item(0, id(0)), null, this) }
    on("POST", "/v1/articles/comments") { add(item(1, ql("article_id")), null, this) }
    on("POST", "/v1/zanmsgs/{}/comments/{}/replies") { cmt(id(1)).let { add(it.item, it, this) } }
    on("POST", "/v1/articles/comments/{}/replies") { cmt(id(0)).let { add(it.item, it, this) } }
    fun target(c: Call) = cmt(Regex("\\d+").findAll(c.g[2]).last().value.toLong()).takeIf { it.item.id == c.id(1) } ?: fail(20007, "该评论不存在")
    on("PUT POST", "/v1/(zanmsgs|articles)/{}/comments/(.+)/like") {
        val x = target(this)
        if (x.likes.put(me.id, now()) == null) notify(x.user, me, "likes", (if (x.parent == null) 2 else 4) + x.item.kind, x.item, x.content)
        null
    }
    on("DELETE", "/v1/(zanmsgs|articles)/{}/comments/(.+)/like") { target(this).likes.remove(me.id); null }
    on("DELETE", "/v1/(zanmsgs|articles)/{}/comments/(.+)") {
        val x = target(this)
        if (x.user !== me && x.item.author !== me) fail(20008, "无权删除")
        x.deleted = true; null
    }

    // feeds
    // refresh=true answers only items newer than any this user was sent (the app prepends them)
    on("GET", "/v1/zans") {
        val top = zansTop[me.id] ?: 0L
        page(shown().filter { q("refresh") != "true" || it.id > top }, this) { it.id }
            .also { p -> zansTop[me.id] = maxOf(top, p.maxOfOrNull { it.id } ?: 0L) }.map { zans(it, me) }
    }
    on("GET", "/v1/user/zanmsgs") {
        val u = user(ql("user_id", me.id))
        page(shown().filter { it.kind == 0 && it.author === u }, this) { it.id }.map { view(it, me) }
    }
    on("GET", "/v1/user/articles/published") {
        val u = user(ql("user_id", me.id))
        page(shown().filter { it.kind == 1 && it.author === u }, this) { it.id }.map { view(it, me) }
    }

    // drafts and boards
    fun draft(d: Draft) = mapOf("id" to d.id, "title" to d.title, "content" to d.content, "last_modified_at" to d.at, "content_length" to plain(d.content).length)
    fun myDraft(id: Long, me: User) = drafts[id]?.takeIf { it.user === me } ?: fail(20007, "草稿不存在")
    on("GET", "/v1/article/drafts") { mapOf("drafts" to drafts.values.filter { it.user === me }.sortedByDescending { it.at }.map { draft(it) }) }
    on("POST", "/v1/article/drafts") { Draft(nid(), me, s("title"), s("content"), now()).also { drafts[it.id] = it }.let { draft(it) } }
    on("GET", "/v1/article/drafts/{}") { draft(myDraft(id(0), me)) }
    on("PUT", "/v1/article/drafts/{}") {
        val d = myDraft(id(0), me)
        if (json.has("title")) d.title = s("title")
        if (json.has("content")) d.content = s("content")
        d.at = now(); draft(d)
    }
    on("DELETE", "/v1/article/drafts/{}") { drafts.remove(myDraft(id(0), me).id); null }
    on("GET", "/v1/article/boards") { boards.map { mapOf("id" to it.key, "board_name" to it.value) } }
    on("GET", "/v1/article/boards/following") { me.boards.map { mapOf("id" to it, "board_name" to boards[it]) } }
    on("PUT", "/v1/article/boards/following") {
        me.boards = (json.get("board_ids") as? com.google.gson.JsonArray)?.map { it.asInt }?.filter { it in boards } ?: fail(20011, "参数错误")
        null
    }

    // votes and the scores drawn from them
    on("GET", "/v1/user/votes") {
        val st = ql("status")
        val mine = items.values.mapNotNull { i -> i.votes[me.id]?.let { i to it } }
            .filter { (i, _) -> st == 0L || (st == 1L && i.state == 0) || (st == 2L && i.state != 0) }.sortedByDescending { it.second.id }
        page(mine, this) { it.second.id }.map { (i, v) ->
            mapOf("id" to v.id, "article_id" to i.id, "title" to i.title, "images" to i.images.ifEmpty { listOf("") },
                "image_thumbs" to i.images.ifEmpty { listOf("") }, "created_at" to v.at, "board_name" to (boards[i.board] ?: ""),
                "status" to if (i.deleted) 2 else if (i.state == 0) 0 else if (i.state == 2) 1 else 3, "vote_type" to v.action)
        }
    }
    fun net(u: User, until: Long = Long.MAX_VALUE) = items.values.filter { it.kind == 1 && it.author === u && !it.deleted }
        .sumOf { i -> i.votes.values.filter { it.at <= until }.sumOf { if (it.action == 0) it.weight else -it.weight } }
    on("GET", "/v1/user/mei") { mapOf("mei" to fmt(net(me))) }
    on("GET", "/v1/avg_mei") {
        val authors = users.values.filter { u -> items.values.any { it.kind == 1 && it.author === u && !it.deleted } }
        if (authors.isEmpty()) "-1" else fmt(authors.sumOf { net(it) } / authors.size)
    }
    on("GET", "/v1/avg_predictive_accuracy") {
        val settled = items.values.filter { it.kind == 1 && it.state != 0 }.flatMap { i -> i.votes.values.map { i to it } }
        if (settled.isEmpty()) "0" else amt(settled.count { correct(it.first, it.second) } * 100.0 / settled.size)
    }
    on("GET", "/v1/user/weight_changelog") {
        val type = ql("type")
        (0 until ql("count", 15)).map { k ->
            val end = dayStart(now()) - k * 86400_000L - 1
            val w = when (type) {
                0L -> lockRecs.filter { it.user === me && it.at <= end }.sumOf { it.amount }
                1L -> net(me, end)
                else -> items.values.filter { it.kind == 1 && it.state != 0 && it.ends <= end }.count { i -> i.votes[me.id]?.let { correct(i, it) } == true }.toDouble()
            }
            mapOf("date" to day(end).replace("-", ""), "weight" to w)
        }
    }

    // search: t 0 all, 1 users, 2 published articles, 3 posts, 4 articles in their vote
    fun has(q: String, vararg s: String) = q.isNotEmpty() && s.any { it.contains(q, true) }
    fun found(c: Call, t: Int): List<Any?> {
        val q = c.q("q").orEmpty()
        if (t == 1) return users.values.filter { has(q, it.nickname) || "${it.id}" == q }.map { author(it, c.me) }
        return items.values.filter { !it.deleted && it.kind == (if (t == 3) 0 else 1) && it.state == (if (t == 4) 0 else 2) && has(q, it.title, plain(it.content)) }
            .sortedByDescending { it.id }.map { view(it, c.me) }
    }
    fun slice(c: Call, l: List<Any?>): MutableMap<String, Any?> {
        val from = c.q("cursor")?.toIntOrNull() ?: 0; val n = c.ql("count", 15).toInt()
        return linkedMapOf("data" to l.drop(from).take(n), "total" to l.size, "cursor" to "${minOf(l.size, from + n)}")
    }
    on("GET", "/v1/search") {
        val t = ql("t").toInt()
        if (t == 0) (1..4).map { slice(this, found(this, it)).apply { put("type", it) } }
        else slice(this, found(this, t)).apply { put("type", t) }
    }
    on("GET", "/v1/search/users") { slice(this, found(this, 1)) }
    on("GET", "/v1/search/zans") {
        val q = q("q").orEmpty()
        slice(this, shown().filter { has(q, it.title, plain(it.content)) }.map { zans(it, me) })
    }
}
