// Wallet of the stand-in back end (see StubServer.kt): balance, lock and 13-week unlock,
// transfers, withdrawals, transactions, deposit address and the rewards paid for likes, right
// votes, published articles and invitations.
package stubs.server

import java.util.Calendar

/** type: 0 withdrawal, 1 deposit, 2 transfer, 3 reward, 4 spending; a withdrawal's status 0 is 审核中. */
class Tx(val id: Long, val user: User, val type: Int, val amount: Double, val at: Long, val from: String = "", val to: String = "", var status: Int = 0)
/** type: 0 locked, 1 reward locked, 2 back from a stopped unlock, 3 unlocked out. */
class LockRec(val id: Long, val user: User, val amount: Double, val type: Int, val at: Long)
class Unlock(val id: Long, val user: User, val amount: Double, val at: Long) { var stop = 0L }
/** kind: 1 like, 2 vote, 3 creation, 4 invitation, 5 tip (the order of the app's income filter). */
class Reward(val user: User, val kind: Int, val amount: Double, val at: Long)

private const val WEEK = 7 * 86400_000L
private val rewardNames = listOf("", "reward_like", "reward_vote", "reward_creation", "reward_invitation", "reward_tip")

/** Pays a reward once per [key] into the balance. */
internal fun StubServer.pay(u: User, kind: Int, amount: Double, key: String) {
    if (!paid.add(key)) return
    rewards += Reward(u, kind, amount, now()); u.total += amount; txs += Tx(nid(), u, 3, amount, now())
}

internal fun StubServer.walletRoutes() {
    fun Unlock.weeks() = minOf(13L, ((if (stop > 0) stop else now()) - at) / WEEK)
    fun Unlock.left() = amount * (13 - weeks()) / 13
    fun Unlock.status() = if (stop > 0) 1 else if (weeks() >= 13) 2 else 0
    fun unlocking(u: User) = unlocks.filter { it.user === u && it.status() == 0 }.sumOf { it.left() }
    fun free(u: User) = u.total - u.lock - unlocking(u)
    fun money(c: Call, max: Double): Double {
        val a = c.s("amount").toDoubleOrNull()?.takeIf { it > 0 } ?: fail(20011, "金额不正确")
        if (a > max + 1e-9) fail(20006, "余额不足")
        return a
    }
    fun cal(t: Long) = Calendar.getInstance().apply { timeInMillis = t }
    fun inMonth(t: Long, c: Call) = (c.ql("year") <= 0 || cal(t).get(Calendar.YEAR).toLong() == c.ql("year")) &&
        (c.ql("month") <= 0 || cal(t).get(Calendar.MONTH) + 1L == c.ql("month"))
    fun rewardRow(l: List<Reward>, date: String, blank: Boolean) = linkedMapOf<String, Any?>("date" to date).apply {
        for (k in 1..5) put(rewardNames[k], l.filter { it.kind == k }.sumOf { it.amount }.let { if (blank && it == 0.0) "" else amt(it) })
        put("total_reward", amt(l.sumOf { it.amount }))
    }
    val asset = mapOf("id" to 1, "chain" to "EDS", "currency" to "EDS", "fullname" to "EDS", "decimals" to 8,
        "deposit_enabled" to true, "withdraw_enabled" to true, "withdraw_precision" to 4)

    on("GET", "/v1/wallet/user/account") {
        mapOf("total_amount" to amt(me.total), "withdraw_amount" to amt(free(me)), "lock_amount" to amt(me.lock), "unlock_amount" to amt(unlocking(me)))
    }
    on("GET", "/v1/wallet/assets") { listOf(asset) }
    on("GET", "/v1/wallet/user/assets/deposit_info") {
        if (ql("asset_id") != 1L) fail(20007, "币种不存在")
        mapOf("address" to "0x" + hash("deposit:${me.id}:1"), "currency" to asset)
    }
    on("POST", "/v1/wallet/user/transfer/{}") {
        val to = user(id(0)).takeIf { it !== me } ?: fail(20011, "不能转账给自己")
        val a = money(this, free(me))
        me.total -= a; to.total += a
        txs += Tx(nid(), me, 2, -a, now(), me.nickname, to.nickname)
        txs += Tx(nid(), to, 2, a, now(), me.nickname, "")
        null
    }
    on("POST", "/v1/wallet/user/assets/withdraw") {
        if (s("address").isBlank()) fail(20011, "请填写提现地址")
        if (l("asset_id") != 1L) fail(20007, "币种不存在")
        val a = money(this, free(me))
        me.total -= a
        Tx(nid(), me, 0, -a, now(), to = s("address")).also { txs += it }.let { mapOf("id" to it.id) }
    }
    on("GET", "/v1/wallet/user/assets/withdraw/{}") {
        val t = txs.firstOrNull { it.id == id(0) && it.user === me && it.type == 0 } ?: fail(20007, "提现记录不存在")
        mapOf("id" to t.id, "amount" to amt(-t.amount), "status" to t.status, "msg" to "", "processed_at" to 0, "created_at" to t.at, "updated_at" to t.at)
    }
    on("GET", "/v1/wallet/user/transactions") {
        val type = ql("type")
        txs.filter { it.user === me && inMonth(it.at, this) }.filter {
            when (type) { 1L -> it.amount < 0; 2L -> it.amount > 0 && it.type in 1..2; 3L -> it.type == 3; 4L -> it.type == 4; else -> true }
        }.reversed().map { mapOf("id" to it.id, "type" to it.type, "amount" to amt(it.amount), "status" to it.status,
            "created_at" to it.at, "from_nickname" to it.from, "to_nickname" to it.to) }
    }
    on("GET", "/v1/wallet/user/rewards") {
        val mine = rewards.filter { it.user === me }
        if (q("only_ytd") == "true") {
            val from = dayStart(now()) - 86400_000L
            rewardRow(mine.filter { it.at >= from && it.at < from + 86400_000L }, day(from), false)
        } else {
            val type = ql("type").toInt()
            mine.filter { inMonth(it.at, this) && (type == 0 || it.kind == type) }.reversed()
                .groupBy { day(it.at) to it.kind }.map { (k, l) -> rewardRow(l, k.first.replace("-", ""), true) }
        }
    }
    on("POST", "/v1/wallet/user/assets/lock") {
        val a = money(this, free(me))
        me.lock += a; lockRecs += LockRec(nid(), me, a, 0, now()); null
    }
    on("POST", "/v1/wallet/user/assets/unlock") {
        val a = money(this, me.lock)
        me.lock -= a; unlocks += Unlock(nid(), me, a, now()); lockRecs += LockRec(nid(), me, -a, 3, now()); null
    }
    on("DELETE", "/v1/wallet/user/assets/unlock/{}") {
        val u = unlocks.firstOrNull { it.id == id(0) && it.user === me && it.status() == 0 } ?: fail(20007, "该解锁不可取消")
        val back = u.left()
        u.stop = now(); me.lock += back; lockRecs += LockRec(nid(), me, back, 2, now()); null
    }
    on("GET", "/v1/wallet/user/assets/lock") {
        page(lockRecs.filter { it.user === me }.reversed(), this) { it.id }
            .map { mapOf("id" to it.id, "amount" to amt(it.amount), "type" to it.type, "created_at" to it.at) }
    }
    on("GET", "/v1/wallet/user/assets/unlock") {
        page(unlocks.filter { it.user === me }.reversed(), this) { it.id }.map {
            mapOf("id" to it.id, "total_amount" to amt(it.amount), "lock_amount" to amt(it.left()), "unlock_amount" to amt(it.amount - it.left()),
                "status" to it.status(), "week" to 13 - it.weeks(), "date" to if (it.stop > 0) it.stop else it.at + 13 * WEEK)
        }
    }
}
