/*
 * Shows a small dialog pinned to the top-end corner of the screen, listing options with an
 * optional icon and text color, and reports the key of the tapped one. The companion's show()
 * stores the options, the right margin and the anchor Y both in the constructor and in the
 * arguments. onCreateDialog reads the position back from the arguments to place the window.
 * onStart then rebuilds one row per option. A flag in the companion, cleared on dismiss, makes a
 * second show() a no-op while a menu is open.
 */
package com.brinonia.app.components

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.util.CommonUtils

@SuppressLint("ValidFragment")
class BubbleMenu (var marginRight: Int = 0, var anchorY: Int = 0): android.support.v4.app.DialogFragment()  {
    private lateinit var contextLayout: LinearLayout

    private var onSelected: ((Int) -> Unit)? = null
    private var onDismissed: (() -> Unit)? = null

    override fun onStart() {
        super.onStart()

        // The dialog's content view is set in onCreateDialog, which runs before onStart, so this
        // lookup finds the layout.
        contextLayout = dialog.findViewById(R.id.dialog_bubble_context)

        // A missing "options" entry gives an empty list, so the bubble opens with no rows.
        var selections: ArrayList<Selection> = arguments?.getParcelableArrayList("options") ?: arrayListOf()

        // Existing rows are removed first because onStart may run again on the same dialog.
        contextLayout.removeAllViews()
        for (i in 0 until selections.size) {
            val itemView = View.inflate(context, R.layout.dialog_bubble_item, null)
            val itemText = itemView.findViewById<TextView>(R.id.dialog_bubble_item_text).also {
                it.text = selections[i].value
                // -1 marks "no icon"; any other value is used as a drawable resource id and drawn
                // at the text's start.
                if(selections[i].icon != -1){
                    it.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context!!, selections[i].icon), null, null, null)
                }
                // A color of -1 falls back to R.color.textColor1; otherwise the value is resolved
                // as a color resource id.
                if(selections[i].color != -1){
                    it.setTextColor(ContextCompat.getColor(context!!, selections[i].color))
                } else {
                    it.setTextColor(ContextCompat.getColor(context!!, R.color.textColor1))
                }
            }
            itemView.setOnClickListener {
                // The callback fires before dismiss, so the caller receives the key while the
                // dialog is still attached.
                onSelected?.invoke(selections[i].key)
                this@BubbleMenu.dismiss()
            }
            contextLayout.addView(itemView)
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Values in the arguments take priority, and the constructor values are only defaults;
        // this lets a fragment rebuilt with the no-argument constructor keep its position.
        marginRight = arguments?.getInt("marginRight", marginRight) ?: marginRight
        anchorY = arguments?.getInt("anchorY", anchorY) ?: anchorY
        var selections: ArrayList<Selection> = arguments?.getParcelableArrayList("options") ?: arrayListOf()

        // 0.35 dims the content behind the dialog to about a third of full dimming.
        dialog.window?.setDimAmount(0.35f)

        // A window feature has to be requested before any content is set, which is why this comes
        // ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.attributes?.width = WindowManager.LayoutParams.WRAP_CONTENT
        // transparent background
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // position at the top end
        dialog.window?.setGravity(Gravity.END or Gravity.TOP)
        // For example, a 1080 px wide screen with marginRight 200 gives x = 880; with END gravity
        // the window manager measures x from the end edge.
        dialog.window?.attributes?.x = CommonUtils.getScreenWidth() - marginRight
        // The status bar height is subtracted only when it exceeds 80 or the SDK is below M. For
        // example, anchorY 300 with a 63 px bar on M or later gives y = 300, while a 96 px bar
        // gives y = 204.
        dialog.window?.attributes?.y = anchorY - if(CommonUtils.getStatusBarHeight(context!!).toInt() > 80 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) CommonUtils.getStatusBarHeight(context!!).toInt() else 0

        // 获得dialog的view:
        val contentView = View.inflate(context, R.layout.dialog_bubble, null)
        dialog.setContentView(contentView)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialog.window?.decorView?.systemUiVisibility = 0
        }

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        onDismissed?.invoke()
    }

    /**
     * The parcel order is key, value, icon, color, and it must match the read order in the parcel
     * constructor; icon and color default to -1.
     */
    data class Selection (var key: Int = 0, var value: String = "", var icon:Int = -1, var color: Int = -1) : Parcelable {

        constructor(parcel: Parcel) : this( ) {
            key = parcel.readInt()
            value = parcel.readString() ?: ""
            icon = parcel.readInt()
            color = parcel.readInt()
        }

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeInt(key)
            parcel?.writeString(value)
            parcel?.writeInt(icon)
            parcel?.writeInt(color)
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
         * This flag is separate from BottomSelector's, so one of each can be shown at the same
         * time.
         */
        private var showing = false

        fun isShowing(): Boolean {
            return showing
        }

        fun setShowing(showing: Boolean) {
            this.showing = showing
        }

        fun show(manager: android.support.v4.app.FragmentManager, selections: Array<Selection>, marginRight:Int, anchorY:Int, callback: (Int) -> Unit) {

            if (isShowing()) {
                return
            }
            setShowing(true)
            val menu = BubbleMenu(marginRight, anchorY)
            val bundle = Bundle()

            val selectionList = ArrayList<Selection>()
            selections.toCollection(selectionList)

            bundle.putParcelableArrayList("options", selectionList)
            bundle.putInt("marginRight", marginRight)
            bundle.putInt("anchorY", anchorY)
            menu.arguments = bundle
            // The fragment is shown under the tag "selector", the same tag BottomSelector uses.
            menu.show(manager, "selector")
            menu.setOnSelected {
                callback.invoke(it)
            }
            menu.setOnDismissed {
                setShowing(false)
            }
        }
    }


}
