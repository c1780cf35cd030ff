/*
 * Binds a list of login records to rows showing device, relative login time and location.
 * appendLogs grows the list and redraws every row.
 */
package com.brinonia.app.pages.user.setting.security

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.UserLoginLog
import com.brinonia.app.util.CommonUtils

class UserLoginLogAdapter(_data: ArrayList<UserLoginLog>) : RecyclerView.Adapter<UserLoginLogAdapter.UserLoginLogViewHolder>() {
  /**
   * This holds the caller's own list object, so appendLogs also grows the list that was passed in.
   */
  private var loginLogs = _data

  /**
   * IDs are plain positions, which stay stable because appending never shifts earlier entries.
   */
  override fun getItemId(position: Int): Long = position.toLong()

  override fun onBindViewHolder(holder: UserLoginLogViewHolder, position: Int) {
    holder.itemView.findViewById<TextView>(R.id.adapter_user_login_log_device).text = loginLogs[position].device

    holder.itemView.findViewById<TextView>(R.id.adapter_user_login_log_time).text = CommonUtils.formatRelativeTime(loginLogs[position].login_time)

    holder.itemView.findViewById<TextView>(R.id.adapter_user_login_log_location).text = loginLogs[position].location
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserLoginLogViewHolder {
    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_user_login_log,
      parent, false) as LinearLayout

    return UserLoginLogViewHolder(itemView)
  }

  override fun getItemCount(): Int = loginLogs.size

  fun appendLogs(newData: ArrayList<UserLoginLog>) {
    loginLogs.addAll(newData)
    // This rebinds every row, not only the appended ones.
    notifyDataSetChanged()
  }

  class UserLoginLogViewHolder(listView: LinearLayout) : RecyclerView.ViewHolder(listView)
}
