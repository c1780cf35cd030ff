/*
 * One column with an id, name and index, each defaulting to zero or empty.
 */
package com.brinonia.app.models

data class ColumnItem(val id: Int = 0, val name: String = "", val index: Int = 0)
