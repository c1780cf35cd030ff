/*
 * Base fragment for subclasses. It offers a clipboard copy that confirms with a toast, a runner
 * that calls back only when a permission is already granted, and an onFragmentResume hook that
 * onResume calls after the framework's own resume work.
 */
package com.brinonia.app.base

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import com.brinonia.app.util.DialogUtils

open class BaseFragment : Fragment() {

    protected fun copyToClipboard(text: String, label: String = "sampleapp") {
        // Call only while attached: a null activity fails the cast, and context!! below also
        // throws when detached.
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)

        DialogUtils.showToast(context!!, "已复制")
    }

    protected fun withPermission(permission: String, callback: () -> Unit) {
        // When the fragment is not attached, nothing happens and no toast is shown.
        val context = context ?: return
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            callback()
        } else {
            DialogUtils.showPermissionToast(context, permission)
        }
    }

    // Lifecycle
    override fun onResume() {
        super.onResume()

        // Runs after super.onResume, so overrides see the fragment already resumed.
        onFragmentResume()
    }

    /**
     * Called from onResume; subclasses may override it.
     */
    open fun onFragmentResume() {
    }
}
