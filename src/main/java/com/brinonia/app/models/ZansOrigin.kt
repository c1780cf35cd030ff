/*
 * Carries one post (author, optional repost, text, image lists, count strings, flags, timestamps,
 * optional comments) between Android components as a Parcelable. The parcel constructor must read
 * fields in exactly the order writeToParcel writes them. Adding, removing or reordering a field in
 * one without the other makes every later read take the wrong bytes. The platform rebuilds
 * instances through CREATOR.
 */
package com.brinonia.app.models

import android.os.Parcel
import android.os.Parcelable

data class ZansOrigin(
    var id: Long = 0,
    var author: AuthorInfo = AuthorInfo(),
    var repost_overview: Repost? = null,
    var content: String = "",
    var truncate: Boolean = false,
    var images: ArrayList<String> = ArrayList(),
    var image_thumbs: ArrayList<String> = ArrayList(),
    var likes: String = "",
    var reposts: String = "",
    var comments: String = "",
    var collects: String = "",
    var like: Boolean = false,
    var collected: Boolean = false,
    var created_at: Long = 0,
    var comment_list: ArrayList<Comment>? = null,
    var title: String = "",
    var published_at: Long = 0,
    var vote_terminal_at: Long = 0,
    var countdown: Long = 0
) : Parcelable {

    /**
     * Starts from all defaults via this(), then overwrites each field in write order.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        // author 为非空对象，这里应传入一个默认 AuthorInfo() 实例
        author = parcel.readParcelable(AuthorInfo::class.java.classLoader) ?: AuthorInfo()
        // repost_overview 可空，若读取为 null 则保持为 null
        repost_overview = parcel.readParcelable(Repost::class.java.classLoader)
        content = parcel.readString() ?: ""
        // truncate 用 Byte 存储
        truncate = parcel.readByte() != 0.toByte()
        // readList appends into the existing list, which is still the empty default here, so the
        // result holds only the parceled items.
        parcel.readList(images, String::class.java.classLoader)
        parcel.readList(image_thumbs, String::class.java.classLoader)
        likes = parcel.readString() ?: ""
        reposts = parcel.readString() ?: ""
        comments = parcel.readString() ?: ""
        collects = parcel.readString() ?: ""
        // 布尔值用 Byte 存储
        like = parcel.readByte() != 0.toByte()
        collected = parcel.readByte() != 0.toByte()
        created_at = parcel.readLong()
        // comment_list 读入新建的列表，若写入时为 null 则为空列表
        val list = ArrayList<Comment>()
        parcel.readList(list, Comment::class.java.classLoader)
        comment_list = list
        title = parcel.readString() ?: ""
        published_at = parcel.readLong()
        vote_terminal_at = parcel.readLong()
        countdown = parcel.readLong()
    }

    /**
     * With a null dest every call is skipped and nothing is written, so a later read of that
     * parcel would not line up.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)
        dest?.writeParcelable(author, flags)
        dest?.writeParcelable(repost_overview, flags)
        dest?.writeString(content)
        // 将布尔值转为 Byte 写入
        dest?.writeByte(if (truncate) 1 else 0)
        dest?.writeList(images)
        dest?.writeList(image_thumbs)
        dest?.writeString(likes)
        dest?.writeString(reposts)
        dest?.writeString(comments)
        dest?.writeString(collects)
        dest?.writeByte(if (like) 1 else 0)
        dest?.writeByte(if (collected) 1 else 0)
        dest?.writeLong(created_at)
        // A null comment_list is still written as a list entry, which keeps the fields after it
        // aligned on read.
        dest?.writeList(comment_list)
        dest?.writeString(title)
        dest?.writeLong(published_at)
        dest?.writeLong(vote_terminal_at)
        dest?.writeLong(countdown)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ZansOrigin> {
        override fun createFromParcel(parcel: Parcel): ZansOrigin = ZansOrigin(parcel)
        /**
         * Returns a null-filled array of the requested size for the platform to fill.
         */
        override fun newArray(size: Int): Array<ZansOrigin?> = arrayOfNulls(size)
    }
}
