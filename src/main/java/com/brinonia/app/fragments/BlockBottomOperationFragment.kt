/*
 * Shows a bottom bar with a comment input, comment count, repost count and like count, and
 * forwards taps to callbacks the host sets. onCreateView inflates the layout, finds the four
 * TextViews, then installs click handlers. Those handlers read the listener fields at tap time, so
 * the setters work before or after the view exists. bindData fills the counts and the like styling
 * from a ZansOrigin or a BrowseDetail. It needs onCreateView to have run first, because the views
 * are lateinit.
 */
package com.brinonia.app.fragments

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinonia.app.R
import com.brinonia.app.base.BaseFragment2
import com.brinonia.app.models.BrowseDetail
import com.brinonia.app.models.ZansOrigin

/**
 * 底部操作模块
 */
class BlockBottomOperationFragment : BaseFragment2() {

    /**
     * Assigned in bindViews; touching any of these before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var commentInputTV: TextView
    private lateinit var repostTV: TextView
    private lateinit var likeTV: TextView
    private lateinit var commentTV: TextView
    /**
     * A null callback makes the matching tap do nothing.
     */
    private var likeListener: (() -> Unit)? = null
    private var repostListener: (() -> Unit)? = null
    private var commentInputListener: (() -> Unit)? = null
    private var commentListener: (() -> Unit)? = null

    /**
     * Each handler looks up its field when clicked rather than capturing it here, so a listener
     * set later still takes effect.
     */
    private fun bindClickListeners() {
        commentInputTV.setOnClickListener {
            commentInputListener?.invoke()
        }

        commentTV.setOnClickListener {
            commentListener?.invoke()
        }

        likeTV.setOnClickListener {
            likeListener?.invoke()
        }

        repostTV.setOnClickListener {
            repostListener?.invoke()
        }
    }

    private fun bindViews(view: View) {
        commentInputTV = view.findViewById(R.id.bottom_comment_input)
        commentTV = view.findViewById(R.id.bottom_comment_count)
        repostTV = view.findViewById(R.id.bottom_repost_count)
        likeTV = view.findViewById(R.id.bottom_like_count)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.block_bottom_operation_layout, container, false)

        // bindViews must come first because bindClickListeners reads the lateinit views it
        // assigns.
        bindViews(view)
        bindClickListeners()

        return view
    }

    /**
     * 添加监听器
     *
     * @param listener
     */
    fun setLikeListener(listener: (() -> Unit)?) {
        // Passing null clears the callback, so later like taps do nothing.
        likeListener = listener
    }

    /**
     * 设置转发按钮监听器
     *
     * @param listerner
     */
    fun setRepostListener(listerner: (() -> Unit)?) {
        repostListener = listerner
    }

    /**
     * 绑定数据
     */
    fun bindData(data: Any?) {
        // Null data returns early and leaves the previous text in place; a type other than the two
        // below matches no branch and is ignored too.
        data ?: return
        // 找到合适的分配给不同的views
        when (data) {
            is ZansOrigin -> {
                commentTV.text = data.comments
                repostTV.text = data.reposts
                likeTV.text = data.likes

                // When the fragment is detached, context is null: the counts above still update,
                // but the color and icon below do not.
                context?.apply {
                    // Not liked uses colorTint1 and liked uses colorImportant; for example like =
                    // true gives colorImportant.
                    likeTV.setTextColor(
                        ContextCompat.getColor(
                            this,
                            if (!data.like!!) {
                                R.color.colorTint1
                            } else {
                                R.color.colorImportant
                            }
                        )
                    )

                    // The icon goes in the top slot (second argument); the earlier `!!`
                    // smart-casts data.like, so no second `!!` is needed here.
                    likeTV.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        ContextCompat.getDrawable(
                            this, if (!data.like) {
                                R.drawable.icon_home_bottom_menu_praise
                            } else {
                                R.drawable.icon_home_bottom_menu_praised
                            }
                        ),
                        null,
                        null
                    )
                }
            }
            is BrowseDetail -> {
                // Same mapping as the ZansOrigin branch; a change to one branch has to be repeated
                // in the other.
                commentTV.text = data.comments
                repostTV.text = data.reposts
                likeTV.text = data.likes

                context?.apply {
                    likeTV.setTextColor(
                        ContextCompat.getColor(
                            this,
                            if (!data.like!!) {
                                R.color.colorTint1
                            } else {
                                R.color.colorImportant
                            }
                        )
                    )

                    likeTV.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        ContextCompat.getDrawable(
                            this, if (!data.like) {
                                R.drawable.icon_home_bottom_menu_praise
                            } else {
                                R.drawable.icon_home_bottom_menu_praised
                            }
                        ),
                        null,
                        null
                    )
                }
            }
        }
    }

    fun onStateChanged(index: Int, state: Boolean) {

    }

    /**
     * 添加评论输入框监听器
     */
    fun setCommentInputListener(listen: (() -> Unit)?) {
        // Stores the callback read by the comment input's click handler; null disables it.
        this.commentInputListener = listen
    }

    /**
     * 添加评论按钮监听器
     */
    fun setCommentListener(listen: (() -> Unit)?) {
        // Stores the callback read by the comment count's click handler; null disables it.
        this.commentListener = listen
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
