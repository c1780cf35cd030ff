/*
 * Describes styling for text matched by reg: colour, optional click handler, underline, bold flag
 * and text size.
 */
package com.brinonia.app.models

data class SpannableSetItem(
        val reg: String = "",
        val type: String = "all",
        val color: String = "#F7931E",
        val clickFn: (() -> Unit)? = null,
        val isUnderlineText: Boolean = false,
        val textSize: Float = -1f,
        val isBold: Boolean = false
)
