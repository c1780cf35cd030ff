/*
 * Shows a bottom sheet of menu entries passed in as Parcelable Selection items and reports the key
 * of the one tapped. The companion show builds the fragment, stores the options in its arguments
 * and wires the select and dismiss listeners. Next, onCreate sets the style, onCreateDialog
 * inflates the layout and grabs the sheet behavior, and onStart expands the sheet and fills the
 * share and operating boxes from the arguments. A flag in the companion keeps a second menu from
 * opening until the first is dismissed.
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
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.brinonia.app.R

class BottomMenu : BottomSheetDialogFragment() {

    /**
     * Set in onCreateDialog, which the framework runs before onStart, so onStart can expand the
     * sheet.
     */
    private lateinit var behavior: BottomSheetBehavior<View>
    private lateinit var shareBoxLL: LinearLayout
    private lateinit var operatingBoxLL: LinearLayout
    private lateinit var cancelFL: FrameLayout

    private var selectListener: ((Int) -> Unit)? = null
    private var dismissListener: (() -> Unit)? = null

    override fun onStart() {
        super.onStart()
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // The views belong to the content set on the dialog in onCreateDialog, so they are found
        // through dialog rather than a fragment view.
        shareBoxLL = dialog!!.findViewById(R.id.dialog_bottom_menu_share_box)
        operatingBoxLL = dialog!!.findViewById(R.id.dialog_bottom_menu_operating_box)
        cancelFL = dialog!!.findViewById(R.id.dialog_bottom_menu_cancel)

        // Missing arguments give an empty list, so only the cancel row is usable.
        @Suppress("DEPRECATION")
        val argumentList: ArrayList<Selection> = arguments?.getParcelableArrayList("options") ?: arrayListOf()

        // Clearing first keeps items from being added twice when onStart runs again for the same
        // dialog.
        shareBoxLL.removeAllViews()
        operatingBoxLL.removeAllViews()
        for (i in 0 until argumentList.size) {
            val currentView = View.inflate(context, R.layout.menu_item, null)
            val tv = currentView.findViewById<TextView>(R.id.menuItem)
            tv.text = argumentList[i].value

            // Places the icon above the label.
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                ResourcesCompat.getDrawable(resources, argumentList[i].icon, null),
                null, null)

            // -1 is the Selection default and leaves the layout's text color as is; any other
            // value is read as a color resource.
            if (argumentList[i].color != -1) {
                @Suppress("DEPRECATION")
                tv.setTextColor(ResourcesCompat.getColor(resources, argumentList[i].color, null))
            }

            // Only type "share" goes to the share box; any other value, including the empty
            // default, goes to the operating box.
            if (argumentList[i].type == "share") {
                shareBoxLL.addView(currentView)
            } else {
                operatingBoxLL.addView(currentView)
            }

            val capturedOptions = argumentList
            val capturedIndex = i
            // A tap passes the entry's key, not its position, to the listener, then closes the
            // sheet, which also runs onDismiss.
            currentView.setOnClickListener {
                selectListener?.invoke(capturedOptions[capturedIndex].key)
                dismiss()
            }
        }

        cancelFL.setOnClickListener { dismiss() }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.window?.setDimAmount(0.35f)
        dialog.window?.setBackgroundDrawableResource(R.color.bottom_menu_background)

        val contentView = View.inflate(context, R.layout.fragment_options_menu, null)
        dialog.setContentView(contentView)

        // The content's parent is the container the sheet dialog places it in, and that view holds
        // the BottomSheetBehavior.
        behavior = BottomSheetBehavior.from(contentView.parent as View)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Setting 0 clears all system UI visibility flags on the window's decor view.
            dialog.window?.decorView?.systemUiVisibility = 0
        }

        return dialog
    }

    override fun onDismiss(di: DialogInterface?) {
        super.onDismiss(di)
        // Runs on any dismissal, which is how the listener installed by show resets sIsShowing.
        dismissListener?.invoke()
    }

    fun setSelectListener(listener: (Int) -> Unit) {
        selectListener = listener
    }

    fun setDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }

    data class Selection(
        var key: Int = 0,
        var value: String = "",
        var type: String = "",
        var icon: Int = 0,
        var color: Int = -1
    ) : Parcelable {

        /**
         * Reads the fields in the order writeToParcel writes them (key, value, type, icon, color);
         * null strings become empty.
         */
        constructor(parcel: Parcel) : this(
            key = parcel.readInt(),
            value = parcel.readString() ?: "",
            type = parcel.readString() ?: "",
            icon = parcel.readInt(),
            color = parcel.readInt()
        )

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeInt(key)
            parcel?.writeString(value)
            parcel?.writeString(type)
            parcel?.writeInt(icon)
            parcel?.writeInt(color)
        }

        companion object CREATOR : Parcelable.Creator<Selection> {
            override fun createFromParcel(parcel: Parcel): Selection = Selection(parcel)
            override fun newArray(size: Int): Array<Selection?> = arrayOfNulls(size)
        }
    }

    companion object {

        /** Whether a BottomMenu dialog is currently showing — shared across all instances */
        var sIsShowing: Boolean = false

        /**
         * Skips if a menu is already visible. Auto-resets on dismiss.
         */
        fun show(
            manager: FragmentManager,
            selections: Array<Selection>,
            callback: (Int) -> Unit
        ) {
            // While a menu is up, further calls return without showing anything; only the dismiss
            // listener set below clears the flag.
            if (sIsShowing) return
            sIsShowing = true
            val dialog = BottomMenu()
            dialog.arguments = Bundle().apply {
                selections.toCollection(arrayListOf()).let { putParcelableArrayList("options", it) }
            }
            dialog.show(manager, "selector")
            // The listeners are set after show, which only schedules the fragment transaction, so
            // they are in place before onStart builds the items.
            dialog.setSelectListener(callback)
            dialog.setDismissListener { sIsShowing = false }
        }
    }

}
