/*
 * Shows one withdrawal as a bottom sheet: its amount and up to three progress steps, fetched from
 * the wallet repository by id. The companion's show call stores the id in the arguments and blocks
 * a second sheet while one is open. onCreateDialog inflates the layout, stretches the sheet to
 * full height, binds the views and wires the close button; onStart then expands the sheet and
 * starts the fetch. The success callback fills the amount and steps according to the status code,
 * and the error callback shows a toast and closes the sheet. onDismiss forwards to the single
 * stored listener, which show uses to clear its flag.
 */
package com.brinonia.app.components

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.constraint.Group
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.api.WalletRepository
import com.brinonia.app.models.SpannableSetItem
import com.brinonia.app.util.CommonUtils
import com.brinonia.app.util.DialogUtils

class WithdrawDetailDialog : BottomSheetDialogFragment() {

    companion object {

        // Keeps a second dialog from being opened while one is already showing
        private var showing = false

        /**
         * Does nothing while the flag is set. Otherwise the id travels in the fragment arguments
         * rather than a field, so onStart reads it from there.
         */
        fun show(manager: FragmentManager, id: Long) {
            if (showing) return
            showing = true
            val d = WithdrawDetailDialog()
            val bundle = Bundle()
            bundle.putLong("id", id)
            d.arguments = bundle
            d.show(manager, "withdraw_detail")
            // Setting the listener after show() still comes before any dismissal, because show()
            // only commits a fragment transaction and the dialog is created later.
            d.setOnDismissListener { showing = false }
        }

    }

    /**
     * Taken in onCreateDialog and read in onStart, so it relies on the framework creating the
     * dialog before starting it.
     */
    private lateinit var behavior: BottomSheetBehavior<View>

    /**
     * One slot only; onDismiss calls it after the framework has handled the dismissal.
     */
    private var dismissCallback: (() -> Unit)? = null

    /**
     * These lateinit views are assigned in bindViews, so any access before onCreateDialog has run
     * throws.
     */
    private lateinit var cancelTV: ImageView
    private lateinit var amountTV: TextView
    private lateinit var status1IV: ImageView
    private lateinit var status2IV: ImageView
    private lateinit var status3IV: ImageView

    /**
     * The groups switch the whole step-2 and step-3 rows on together; the status branches make
     * them visible.
     */
    private lateinit var status2GP: Group
    private lateinit var status2TV: TextView
    private lateinit var status2DateTV: TextView
    private lateinit var status3GP: Group
    private lateinit var status3TV: TextView

    private fun initCancelClick() {
        cancelTV.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Runs on every start, so the sheet is expanded again and the detail is fetched again each
     * time the fragment returns to the foreground. The 0L fallback applies only when there are no
     * arguments at all.
     */
    override fun onStart() {
        super.onStart()
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        val id = arguments?.getLong("id") ?: 0L
        loadDetail(id)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val contentView = View.inflate(context, R.layout.layout_withdraw_detail_dialog, null)
        dialog.setContentView(contentView)

        // Each window call is null-safe, so a dialog without a window skips them instead of
        // failing.
        dialog.window?.setDimAmount(0.35f)
        dialog.window?.setBackgroundDrawableResource(R.color.transparent)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window?.setGravity(Gravity.BOTTOM)


        // setContentView wraps the content in the sheet container, so its parent is the view that
        // the behavior belongs to; the cast fails if there is no parent.
        behavior = BottomSheetBehavior.from(contentView.parent as View)

        // design_bottom_sheet is the support library's sheet container. Giving it MATCH_PARENT
        // height lets the expanded sheet fill the window instead of wrapping its content.
        val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
        bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

        // Must follow setContentView, because findViewById searches the dialog's content and
        // returns null before it is set.
        bindViews(dialog)

        initCancelClick()
        return dialog
    }

    override fun onDismiss(di: DialogInterface?) {
        super.onDismiss(di)
        dismissCallback?.invoke()
    }

    /**
     * Each lookup is cast to the declared field type, so a layout view of another kind throws
     * here.
     */
    private fun bindViews(dialog: Dialog) {
        cancelTV = dialog.findViewById(R.id.dialog_withdraw_detail_close)
        amountTV = dialog.findViewById(R.id.withdraw_detail_num)
        val status1TV = dialog.findViewById<TextView>(R.id.withdraw_detail_status1)
        status1IV = dialog.findViewById(R.id.withdraw_detail_status1_img)
        val status1DateTV = dialog.findViewById<TextView>(R.id.withdraw_detail_status1_date)
        status2GP = dialog.findViewById(R.id.withdraw_detail_status2_group)
        status2TV = dialog.findViewById(R.id.withdraw_detail_status2)
        status2IV = dialog.findViewById(R.id.withdraw_detail_status2_img)
        status2DateTV = dialog.findViewById(R.id.withdraw_detail_status2_date)
        status3GP = dialog.findViewById(R.id.withdraw_detail_status3_group)
        status3TV = dialog.findViewById(R.id.withdraw_detail_status3)
        status3IV = dialog.findViewById(R.id.withdraw_detail_status3_img)
        val status3DateTV = dialog.findViewById<TextView>(R.id.withdraw_detail_status3_date)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied in onCreate because the style must be set before onCreateDialog builds the
        // dialog.
        setStyle(STYLE_NORMAL, R.style.AppTheme)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @SuppressLint("ResourceType")
    private fun loadDetail(id: Long) {
        // Nothing happens on success when the detail is null or the fragment is already detached,
        // which shows as a null context.
        WalletRepository.fetchWithdrawDetail(context, false, {
            val ctx = context
            it?.let { detail ->
                ctx?.let {
                    // Only the matched "EDS" part of the string gets the colour and the 15dp-based
                    // size; the formatted number keeps the view's own style.
                    val amountString =
                        CommonUtils.formatDecimal(detail.amount.toDouble()) + " EDS"
                    amountTV.text =
                        CommonUtils.highlightText(
                            amountString,
                            arrayListOf(
                                SpannableSetItem(
                                    reg = "EDS",
                                    color = getString(R.color.colorFont28),
                                    textSize = CommonUtils.dipToSp(it, 15f)
                                )
                            )
                        )

                    // Status 0 only writes the creation time into step 2 and leaves the groups as
                    // the layout sets them. Codes outside 0–4 change nothing.
                    when (detail.status) {
                        0 -> {
                            status2DateTV.text = CommonUtils.formatDateTime(detail.created_at)
                        }
                        // Status 1 shows step 2 in grey with a grey dot after a green first dot.
                        1 -> {
                            status2TV.text = "已撤销"
                            status2GP.visibility = View.VISIBLE
                            status2TV.setTextColor(ContextCompat.getColor(it, R.color.grey))
                            status1IV.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.dot_green))
                            status2IV.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.dot_grey))
                        }
                        // Status 2 shows step 2 in green with a half-filled dot, as a step still
                        // running.
                        2 -> {
                            status2TV.text = "受理中"
                            status2GP.visibility = View.VISIBLE
                            status2TV.setTextColor(ContextCompat.getColor(it, R.color.green))
                            status1IV.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.dot_green))
                            status2IV.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.dot_half_green))
                        }
                        // Steps 1 and 2 are both complete here, and step 3 holds the outcome. For
                        // status 3 its label, text and dot are red; for status 4 its label is the
                        // other one and its text and dot are green.
                        3, 4 -> {
                            status2TV.text = "受理中"
                            status3TV.text =
                                if (detail.status == 3)
                                    "提现失败"
                                else
                                    "提现成功"
                            status2GP.visibility = View.VISIBLE
                            status3GP.visibility = View.VISIBLE
                            status2TV.setTextColor(ContextCompat.getColor(it, R.color.green))
                            status3TV.setTextColor(
                                ContextCompat.getColor(
                                    it,
                                    if (detail.status == 3) R.color.red else R.color.green
                                )
                            )
                            status1IV.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.dot_green))
                            status2IV.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.dot_green))
                            status3IV.setImageBitmap(
                                BitmapFactory.decodeResource(
                                    resources,
                                    if (detail.status == 3) R.mipmap.dot_red else R.mipmap.dot_green
                                )
                            )
                        }
                    }

                }
            }

        }, { (errCode, msg) ->
            // Closed and detached already: no toast can show and nothing is left to dismiss.
            if (context == null) return@fetchWithdrawDetail
            // A non-empty message from the server is shown as it is. Otherwise handleErrorCode
            // gets the first chance, and a generic toast with the code appears only when it
            // returns false.
            if (msg.isNotEmpty()) {
                DialogUtils.showToast(context, msg)
            } else {
                if (!DialogUtils.handleErrorCode(context, errCode)) {
                    DialogUtils.showToast(context, "获取失败：$errCode")
                }
            }
            // Every error closes the sheet while it is attached. The safe call covers a dialog
            // that is already gone.
            dialog?.dismiss()
        }, id)

    }

    /**
     * Replaces any earlier listener. A caller that sets its own after show() therefore removes the
     * companion's flag reset.
     */
    fun setOnDismissListener(listener: () -> Unit) {
        dismissCallback = listener
    }

}
