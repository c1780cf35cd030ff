/*
 * Covers the wallet pages: home, transfer, recharge, withdraw, transactions, warehouse (lock and
 * unlock), income and totals. Each test funds the signed-in user on the stub server with
 * giveBalance, pay or added Tx and LockRec records, launches a page and polls until the amounts
 * appear. Popups and dialogs are driven by helpers that find the latest popup window or dialog and
 * click inside it. Money checks compare the shown text and the server-side user fields; double
 * comparisons use a 1e-9 tolerance.
 */
package com.brinonia.app.pages.user.wallet

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brinonia.app.AppTest
import com.brinonia.app.R
import com.brinonia.app.components.WithdrawDetailDialog
import com.brinonia.app.pages.auth.AuthActivity
import com.brinonia.app.pages.main.UserFragment
import com.brinonia.app.pages.common.ScanQRCodeActivity
import com.brinonia.app.pages.home.idle
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.LockRec
import stubs.server.Tx
import stubs.server.pay
import java.text.SimpleDateFormat
import java.util.Date

class WalletTest : AppTest() {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Returns the text of one view in row i, or null while that row is not laid out, so waitFor
     * can poll on it.
     */
    private fun RecyclerView.row(i: Int, id: Int) =
        findViewHolderForAdapterPosition(i)?.itemView?.findViewById<TextView>(id)?.text?.toString()
    private fun user(id: Long) = server.users.getValue(id)
    /**
     * Finds the list in the latest popup window, waits until the given position is bound, and then
     * taps that item's type view.
     */
    private fun pickType(pos: Int, list: Int) = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(list)
        .let { waitFor { it.findViewHolderForAdapterPosition(pos) != null }
            it.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.adapter_wallet_tx_type_item).performClick() }
    /**
     * Types amount into the latest dialog's input and presses its submit button.
     */
    private fun coin(amount: String) = ShadowDialog.getLatestDialog().run {
        findViewById<EditText>(R.id.ev_content).setText(amount); findViewById<View>(R.id.tv_submit).performClick()
    }

    @Test
    fun homeFromTheProfileShowsAmountsAndYesterdaysIncomeRefreshesAndOpensPages() {
        // A bare activity hosts UserFragment; while signed out, tapping the wallet box opens the
        // auth page.
        val profile = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        profile.supportFragmentManager.beginTransaction().add(android.R.id.content, UserFragment()).commitNow()
        profile.click(R.id.fragment_user_wallet_box)
        assertEquals(AuthActivity::class.java.name, nextStarted()?.component?.className)
        val me = signIn()
        server.giveBalance(me, 100.0)
        // The clock is moved back one day so that this 1.5 payment counts as yesterday's income,
        // and then restored.
        server.clock = { System.currentTimeMillis() - 86400_000L }
        server.pay(user(me), 1, 1.5, "like")
        server.clock = System::currentTimeMillis
        profile.click(R.id.fragment_user_wallet_box)
        val a = launch(UserWalletActivity::class.java, nextStarted()!!)
        assertTrue(waitFor { a.text(R.id.user_wallet_yesterday_income_num) == "1.5" })
        // Total and withdrawable are 100 + 1.5 = 101.5, with nothing locked or unlocking.
        assertEquals(listOf("101.5", "101.5", "0", "0"), listOf(R.id.user_wallet_total_num, R.id.user_wallet_can_withdraw_num,
            R.id.user_wallet_locking_num, R.id.user_wallet_unlocking_num).map { a.text(it) })
        val rows = a.findViewById<LinearLayout>(R.id.user_wallet_income_detail_box)
        // Each income row joins its label and its value; only the liked-income row has the 1.5.
        assertEquals(listOf("投票0", "发文0", "被点赞1.5", "打赏0", "邀请0"), (0 until rows.childCount).map {
            rows.getChildAt(it).run { findViewById<TextView>(R.id.user_wallet_income_prop_tv).text.toString() +
                findViewById<TextView>(R.id.user_wallet_income_value_tv).text } })

        server.giveBalance(me, 10.0)
        a.findViewById<SmartRefreshLayout>(R.id.user_wallet_pager).autoRefresh()
        // After 10 more on the server, a refresh shows 101.5 + 10 = 111.5.
        assertTrue(waitFor { a.text(R.id.user_wallet_total_num) == "111.5" })

        for ((id, page) in listOf(R.id.user_wallet_top_transfer to WalletTransferActivity::class.java,
                R.id.user_wallet_top_recharge to WalletRechargeActivity::class.java,
                R.id.user_wallet_top_withdraw to WalletWithdrawActivity::class.java,
                R.id.user_wallet_tx_detail_tip to WalletTxDetailActivity::class.java,
                R.id.user_wallet_all_income_label to WalletIncomeActivity::class.java)) {
            a.click(id)
            assertEquals(page.name, nextStarted()?.component?.className)
        }
        // The locking label opens the warehouse with start 0 and the unlocking number with start
        // 1.
        a.click(R.id.user_wallet_locking_label)
        assertEquals(0, nextStarted()?.getIntExtra("start", -1))
        a.click(R.id.user_wallet_unlocking_num)
        assertEquals(1, nextStarted()?.getIntExtra("start", -1))
    }

    @Test
    fun amountsShowTheServersFourDecimals() {
        server.giveBalance(signIn(), 2.3)
        val a = launch(UserWalletActivity::class.java)
        assertTrue(waitFor { a.text(R.id.user_wallet_total_num).isNotEmpty() })
        // A balance of 2.3 is shown as "2.3", not padded out to more decimals.
        assertEquals("2.3", a.text(R.id.user_wallet_total_num))
    }

    @Test
    fun transferFindsTheRecipientAndMovesMoney() {
        val me = signIn()
        server.giveBalance(me, 50.0)
        val to = server.createUser("13900139000", nickname = "小明")
        val a = launch(WalletTransferActivity::class.java)
        a.click(R.id.transfer_search_submit)
        // Searching with an empty keyword only shows a prompt toast.
        assertTrue(waitFor { toast() == "请输入关键词" })
        val list = a.findViewById<RecyclerView>(R.id.transfer_search_user_list)
        a.findViewById<EditText>(R.id.transfer_search_edit).setText("小红")
        a.click(R.id.transfer_search_submit)
        idle()
        // A search with no match still gives one row; after the matching user is created,
        // load-more gives two, and the second is the bottom marker.
        assertTrue(waitFor { list.adapter?.itemCount == 1 })
        server.createUser("13900139001", nickname = "小红")
        (list.parent as SmartRefreshLayout).autoLoadMore()
        assertTrue(waitFor { list.adapter?.itemCount == 2 })
        assertEquals("- 已经到达底线 -", list.row(1, R.id.adapter_pager_text))
        a.findViewById<EditText>(R.id.transfer_search_edit).setText("小明")
        a.click(R.id.transfer_search_submit)
        // The result row shows the matched user's id.
        assertTrue(waitFor { list.row(0, R.id.adapter_wallet_user_id) == "$to" })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Picking the user shows the sender's 50.0 balance and the recipient's nickname.
        assertTrue(waitFor { a.text(R.id.transfer_submit_balance_num) == "50.0EDS" })
        assertEquals("小明", a.text(R.id.transfer_submit_nickname))
        a.findViewById<EditText>(R.id.transfer_submit_amount_num).setText("80")
        a.click(R.id.transfer_submit_enter)
        // 80 is more than the balance of 50 and is refused; 20 goes through, leaving 30 and 20.
        assertTrue(waitFor { toast() == "余额不足" })
        a.findViewById<EditText>(R.id.transfer_submit_amount_num).setText("20")
        a.click(R.id.transfer_submit_enter)
        assertTrue(waitFor { toast() == "转账成功" })
        assertEquals(30.0, user(me).total, 1e-9)
        assertEquals(20.0, user(to).total, 1e-9)
    }

    @Test
    fun rechargeShowsTheAddressAsTextAndQrAndCopiesIt() {
        signIn()
        val a = launch(WalletRechargeActivity::class.java)
        // The page shows an address starting with 0x, and the QR image decodes back to that same
        // text.
        assertTrue(waitFor { a.text(R.id.wallet_recharge_address).startsWith("0x") })
        val qr = (a.findViewById<ImageView>(R.id.wallet_recharge_qr_code).drawable as BitmapDrawable).bitmap
        // The bitmap's pixels are read into an array so that zxing can decode them.
        val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val read = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px))))
        assertEquals(a.text(R.id.wallet_recharge_address), read.text)
        a.click(R.id.wallet_recharge_copy)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(read.text, clip.getItemAt(0).text)
        assertEquals("已复制", toast())
    }

    @Test
    fun withdrawTakesAScannedAddress() {
        val me = signIn()
        server.giveBalance(me, 30.0)
        val a = launch(WalletWithdrawActivity::class.java)
        // 30 is shown without decimals in the withdrawable label.
        assertTrue(waitFor { a.text(R.id.withdraw_can_balance) == "可提现金额 30EDS" })
        a.click(R.id.withdraw_address_scan)
        val scan = nextStarted()!!
        assertEquals(ScanQRCodeActivity::class.java.name, scan.component?.className)
        // The scanner is created and torn down; its result is then delivered to the withdraw page
        // by hand.
        Robolectric.buildActivity(ScanQRCodeActivity::class.java, scan).setup().pause().destroy()
        // The camera's part: the capture hands back what it decoded, as zxing's CaptureManager does.
        val code = BarcodeResult(Result("0xfeed", null, null, BarcodeFormat.QR_CODE), null)
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, CaptureManager.resultIntent(code, null))
        assertEquals("0xfeed", a.text(R.id.withdraw_address))
        a.findViewById<EditText>(R.id.withdraw_amount_num).setText("12.5")
        a.click(R.id.withdraw_enter)
        // The withdrawal is stored as a type 0 tx to the scanned address; 30 − 12.5 leaves 17.5,
        // and the amount field is emptied.
        assertTrue(waitFor { server.txs.any { it.type == 0 && it.to == "0xfeed" } })
        assertEquals(17.5, user(me).total, 1e-9)
        assertTrue(waitFor { toast() == "提交成功" && a.text(R.id.withdraw_can_balance) == "可提现金额 17.5EDS" })
        assertEquals("", a.text(R.id.withdraw_amount_num))
    }

    @Test
    fun transactionsFilterByTypeAndMonthAndShowWithdrawalSteps() {
        val me = signIn()
        server.giveBalance(me, 100.0)
        // A withdrawal of −5 with status 4, which the list shows as a finished withdrawal.
        server.txs += Tx(server.nid(), user(me), 0, -5.0, server.now(), to = "0xfeed", status = 4)
        val a = launch(WalletTxDetailActivity::class.java)
        val list = a.findViewById<RecyclerView>(R.id.wallet_tx_detail_list)
        // The 100 top-up is row 1 with "+100"; the newer withdrawal is row 0.
        assertTrue(waitFor { list.row(1, R.id.wallet_tx_detail_item_tip) == "充值" })
        assertEquals("+100", list.row(1, R.id.wallet_tx_detail_item_num))
        assertEquals("单次提现", list.row(0, R.id.wallet_tx_detail_item_tip))
        assertEquals("提现成功", list.row(0, R.id.wallet_tx_detail_item_status))

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        lateinit var d: android.app.Dialog
        // Waits for the dialog fragment tagged withdraw_detail and keeps its dialog in d; step 3
        // shows the finished status.
        assertTrue(waitFor { (a.supportFragmentManager.findFragmentByTag("withdraw_detail") as? WithdrawDetailDialog)
            ?.dialog?.also { d = it }?.findViewById<TextView>(R.id.withdraw_detail_status3)?.text == "提现成功" })
        // The amount is shown without its minus sign.
        assertEquals("5 EDS", d.findViewById<TextView>(R.id.withdraw_detail_num).text.toString())
        d.dismiss()

        a.click(R.id.wallet_tx_detail_type)
        // Type item 1 narrows the list to two rows, with the withdrawal first.
        pickType(1, R.id.dwtdTypesRV)
        assertTrue(waitFor { list.adapter!!.itemCount == 2 })
        assertEquals("单次提现", list.row(0, R.id.wallet_tx_detail_item_tip))
        a.click(R.id.wallet_tx_detail_time)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(2020, 0, 1); getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        assertTrue(waitFor { a.text(R.id.wallet_tx_detail_time) == "2020年1月" })
        assertTrue(waitFor { list.row(0, R.id.adapter_pager_text) == "- 这里空空如也 -" })
    }

    @Test
    fun warehouseLocksUnlocksPagesItsListsAndStopsAnUnlock() {
        val me = signIn()
        val u = user(me)
        server.giveBalance(me, 100.0)
        // Eleven lock records of 1.0 each, bringing the lock total to 11.
        repeat(11) { u.lock += 1.0; server.lockRecs += LockRec(server.nid(), u, 1.0, 1, server.now()) }
        // start 1 opens the pager on page 1.
        val a = launch(WalletWarehouseActivity::class.java, Intent(app, WalletWarehouseActivity::class.java).putExtra("start", 1))
        assertEquals(1, a.findViewById<ViewPager>(R.id.wallet_warehouse_pager).currentItem)
        assertTrue(waitFor { a.text(R.id.wallet_warehouse_lock_amount_num) == "11" })
        val pages = a.supportFragmentManager.fragments
        val locks = pages.filterIsInstance<WalletLockListFragment>().single().view!!
        val unlocks = pages.filterIsInstance<UnlockListFragment>().single().view!!
        val lockList = locks.findViewById<RecyclerView>(R.id.smart_list)
        assertTrue(waitFor { lockList.adapter!!.itemCount == 11 })
        assertEquals("收益转入", lockList.row(0, R.id.adapter_wallet_lock_type))
        locks.findViewById<SmartRefreshLayout>(R.id.smart_list_pager).autoLoadMore()
        // Load-more grows the lock list from 11 to 12 rows.
        assertTrue(waitFor { lockList.adapter!!.itemCount == 12 })

        a.click(R.id.wallet_warehouse_lock)
        // Locking 40 more gives 11 + 40 = 51; after a refresh the new +40 record is at the top and
        // 11 rows show.
        coin("40")
        assertTrue(waitFor { a.text(R.id.wallet_warehouse_lock_amount_num) == "51" })
        assertEquals("锁仓成功", toast())
        locks.findViewById<SmartRefreshLayout>(R.id.smart_list_pager).autoRefresh()
        assertTrue(waitFor { lockList.row(0, R.id.adapter_wallet_lock_num) == "+40" && lockList.adapter!!.itemCount == 11 })

        a.click(R.id.wallet_warehouse_unlock)
        // Unlocking 13 shows 13 unlocking, and the new unlock row offers to stop the unlock.
        coin("13")
        assertTrue(waitFor { a.text(R.id.wallet_warehouse_unlock_amount_num) == "13" })
        assertEquals("解锁成功", toast())
        val unlockList = unlocks.findViewById<RecyclerView>(R.id.smart_list)
        unlocks.findViewById<SmartRefreshLayout>(R.id.smart_list_pager).autoRefresh()
        assertTrue(waitFor { unlockList.row(0, R.id.adapter_wallet_unlock_type) == "停止解锁" })
        // Stopping the unlock marks the row as cancelled and leaves the lock total at 51.
        unlockList.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.adapter_wallet_unlock_type).performClick()
        assertTrue(waitFor { toast() == "取消成功" })
        assertEquals("已取消", unlockList.row(0, R.id.adapter_wallet_unlock_type))
        assertEquals(51.0, u.lock, 1e-9)
    }

    @Test
    fun lockingMoreThanTheFreeBalanceIsRefused() {
        val me = signIn()
        server.giveBalance(me, 100.0)
        // With 30 of 100 locked, the lock dialog offers the free 70.
        user(me).lock = 30.0
        val a = launch(WalletWarehouseActivity::class.java)
        assertTrue(waitFor { a.text(R.id.wallet_warehouse_lock_amount_num) == "30" })
        a.click(R.id.wallet_warehouse_lock)
        assertEquals("70.0EDS", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_current_num).text.toString())
        // A bare "." is typed first, and then the over-limit amount is submitted.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.ev_content).setText(".")
        coin("70.5")
        // One toast as it is typed, one from the confirm; nothing is sent.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("超过最大值", toast())
        // Exactly 70 is accepted, and the lock becomes 30 + 70 = 100.
        coin("70")
        assertTrue(waitFor { toast() == "锁仓成功" })
        assertEquals(100.0, user(me).lock, 1e-9)
    }

    @Test
    fun incomeListsRewardsByTypeAndRefreshes() {
        val u = user(signIn())
        // Two payments of types 1 and 3; the newer type 3 payment is row 0, dated today.
        server.pay(u, 1, 2.5, "a")
        server.pay(u, 3, 4.0, "b")
        val a = launch(WalletIncomeActivity::class.java)
        val list = a.findViewById<RecyclerView>(R.id.income_list)
        assertTrue(waitFor { list.row(0, R.id.adapter_wallet_income_tip) == "发文收益" })
        assertEquals("+4", list.row(0, R.id.adapter_wallet_income_num))
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(Date()), list.row(0, R.id.adapter_wallet_income_time))
        assertEquals("获赞收益", list.row(1, R.id.adapter_wallet_income_tip))
        a.click(R.id.income_type)
        // Type item 1 narrows the list to type 1 payments, with +2.5 first.
        pickType(1, R.id.walletIncomeActivityTypePopupRV)
        assertTrue(waitFor { list.adapter!!.itemCount == 2 })
        assertEquals("+2.5", list.row(0, R.id.adapter_wallet_income_num))
        // Each further 1.0 payment of type 1 raises row 0 after a refresh: 2.5 + 1.0 = 3.5, then
        // 4.5.
        for ((key, sum) in listOf("c" to "+3.5", "d" to "+4.5")) {
            server.pay(u, 1, 1.0, key)
            a.findViewById<SmartRefreshLayout>(R.id.income_pager).autoRefresh()
            assertTrue(waitFor { list.row(0, R.id.adapter_wallet_income_num) == sum })
        }
    }

    @Test
    fun totalOpensStatesByTypeAndTheBill() {
        val a = launch(WalletTotalActivity::class.java)
        // Each tile opens the state page with its own title.
        for ((tile, title) in listOf(R.id.wallet_total_lock to "锁仓中EDS", R.id.wallet_total_ing to "解锁中EDS",
                R.id.wallet_total_active to "可提现EDS", R.id.wallet_total_profit to "总收益EDS")) {
            a.click(tile)
            assertEquals(title, launch(WalletStateActivity::class.java, nextStarted()!!).text(R.id.wallet_state_title))
        }
        a.click(R.id.wallet_total_bill)
        val bill = launch(WalletBillActivity::class.java, nextStarted()!!)
        // The bill page's back button finishes it.
        bill.click(R.id.wallet_bill_back)
        assertTrue(bill.isFinishing)
        // An unknown type "x" makes the state page show an error toast and finish.
        val bad = launch(WalletStateActivity::class.java, Intent(app, WalletStateActivity::class.java).putExtra("type", "x"))
        assertEquals("参数错误", toast())
        assertTrue(bad.isFinishing)
    }
}
