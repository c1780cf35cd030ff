/*
 * Shows a list of comments, each as one TextView line made of the commenter's nickname, a
 * full-width colon and the comment text. Binding passes that string to CommonUtils.highlightText
 * with one styled segment for the nickname prefix. Clicking that segment opens AuthorActivity for
 * that user, and binding then enables link movement on the TextView.
 */
package com.brinonia.app.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.models.Comment
import com.brinonia.app.models.SpannableSetItem
import com.brinonia.app.pages.author.AuthorActivity
import com.brinonia.app.util.CommonUtils

/**
 * Holds the passed list itself, not a copy, so later changes to it appear only after the caller
 * notifies the adapter.
 */
class CommentAdapter2(_data: ArrayList<Comment>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val comments : ArrayList<Comment> = _data

    class CommentViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val content : TextView = view.findViewById(R.id.comment_content)
    }
    override fun getItemCount(): Int {
        return comments.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment2,parent,false) as ViewGroup
        return CommentViewHolder(view)
    }

    @SuppressLint("ResourceType")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val comment = comments[position]
        // onCreateViewHolder always returns a CommentViewHolder, so this smart cast holds for
        // every bound row.
        holder as CommentViewHolder
        //设置点击内容
        holder.content.text = CommonUtils.highlightText(comment.user.nickname+"："+comment.content,arrayListOf(
            SpannableSetItem(
                comment.user.nickname+"：",
                color = holder.itemView.context.getString(R.color.colorBABF95),
                clickFn = {
                    val intent = Intent(holder.itemView.context, AuthorActivity::class.java)
                    intent.putExtra("userId",comment.user.user_id)
                    holder.itemView.context.startActivity(intent)
                }
            )
        ))
        // LinkMovementMethod lets the TextView pass taps to clickable spans, so the nickname
        // segment's click function can run.
        holder.content.movementMethod = LinkMovementMethod.getInstance()
    }

}
