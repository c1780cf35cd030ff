/*
 * Shows a bottom-sheet dialog that lists text options and reports the integer key of the tapped
 * one. The companion's show() copies the options into the fragment arguments under "options",
 * shows the fragment, then attaches a select callback and a dismiss hook. The dismiss hook clears
 * a flag shared by all instances, and while that flag is set a second show() returns without doing
 * anything. onCreateDialog inflates the layout and captures the sheet behavior. Each time onStart
 * runs, it expands the sheet and rebuilds the rows from the arguments.
 */
package com.brinonia.app.components

import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.brinonia.app.R

class BottomSelector : BottomSheetDialogFragment() {
    private lateinit var behavior: BottomSheetBehavior<View>

    private lateinit var tipView: TextView
    private lateinit var outletLayout: LinearLayout
    private lateinit var cancelLayout: FrameLayout

    private var onSelected: ((Int) -> Unit)? = null
    private var onDismissed: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.AnimBottomSheet)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // 获得dialog的view:
        val contentView = View.inflate(context, R.layout.dialog_bottom_selector, null)
        dialog.setContentView(contentView)
        // 获得将要被调用的控件:
        val parent = contentView.parent as (View)
        // The parent is only reachable once setContentView has placed the inflated view inside the
        // sheet container, so this lookup has to come after that call.
        behavior = BottomSheetBehavior.from(parent)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Clearing every system UI visibility flag on the decor view resets any flags the
            // window inherited, such as a light status bar.
            dialog.window?.decorView?.systemUiVisibility = 0
        }

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // The hook runs after the framework's own dismiss handling; with show(), this is what
        // resets the shared showing flag.
        onDismissed?.invoke()
    }

    override fun onStart() {
        super.onStart()


        // onCreateDialog has already run by now, so the lateinit behavior is set; the sheet opens
        // fully expanded rather than peeking.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        tipView = dialog.findViewById(R.id.dialog_bottom_selector_tip)
        outletLayout = dialog.findViewById(R.id.dialog_bottom_selector_outlet)
        cancelLayout = dialog.findViewById(R.id.dialog_bottom_selector_cancel)

        // With no arguments or no "options" entry, the list is empty and only the tip and cancel
        // areas are shown.
        var selections: ArrayList<Selection> = arguments?.getParcelableArrayList("options") ?: arrayListOf()
        val tip:String? = arguments?.getString("tip")
        // The tip row is hidden for both a null and an empty string; show() never puts "tip" in
        // the bundle.
        if(!tip.isNullOrEmpty()){
            tipView.visibility = View.VISIBLE
            tipView.text = tip
        } else {
            tipView.visibility = View.GONE
        }
        // onStart can run again on the same dialog, so old rows are cleared first to avoid
        // duplicates.
        outletLayout.removeAllViews()
        for (i in 0 until selections.size) {
            val itemView = View.inflate(context, R.layout.dialog_bottom_selector_item, null).also {
                it.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            }
            itemView.findViewById<TextView>(R.id.dialog_bottom_selector_item_text).text = selections[i].value
            itemView.setOnClickListener {
                // The callback receives the option's key, not its index; for options keyed 3 and
                // 7, tapping the second row passes 7.
                onSelected?.invoke(selections[i].key)
                this@BottomSelector.dismiss()
            }
            // Only the final row hides its divider line; with three options, that is the row at i
            // = 2.
            if (i == selections.size - 1) {
                itemView.findViewById<View>(R.id.dialog_bottom_selector_item_line).visibility = View.GONE
            }
            outletLayout.addView(itemView)
        }
        cancelLayout.setOnClickListener {
            this@BottomSelector.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The parcel layout is key then value, and the parcel constructor must read the fields in that
     * same order.
     */
    data class Selection (var key: Int = 0, var value: String = "") : Parcelable {

        constructor(parcel: Parcel) : this( ) {
            key = parcel.readInt()
            // A null string read from the parcel becomes "", which keeps value non-null.
            value = parcel.readString() ?: ""
        }

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeInt(key)
            parcel?.writeString(value)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Selection> {
            override fun createFromParcel(parcel: Parcel): Selection {
                return Selection(parcel)
            }

            override fun newArray(size: Int): Array<Selection?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun setOnSelected(onSelected: ((Int) -> Unit)?) {
        this.onSelected = onSelected
    }

    fun setOnDismissed(onDismissed: (() -> Unit)?) {
        this.onDismissed = onDismissed
    }


    companion object : Any() {
        /**
         * This flag lives in the companion, so a single value is shared by every BottomSelector in
         * the process.
         */
        private var showing = false

        fun isShowing(): Boolean {
            return showing
        }

        fun setShowing(showing: Boolean) {
            this.showing = showing
        }

        fun show(manager: FragmentManager, selections: Array<Selection>, callback: (Int) -> Unit) {

            if (isShowing()) {
                return
            }
            setShowing(true)
            var selector = BottomSelector()
            val bundle = Bundle()

            val selectionList = ArrayList<Selection>()
            selections.toCollection(selectionList)

            // The "options" key must match the one onStart reads, or the sheet opens with no rows.
            bundle.putParcelableArrayList("options", selectionList)
            selector.arguments = bundle
            selector.show(manager, "selector")
            // The listeners are set on the instance after show() is called and are not stored in
            // the arguments.
            selector.setOnSelected {
                callback.invoke(it)
            }
            selector.setOnDismissed {
                setShowing(false)
            }
        }
    }

}
