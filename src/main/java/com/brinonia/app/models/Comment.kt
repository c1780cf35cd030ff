/*
 * Models a comment with its author, text, like state, nested reply previews, reply target and
 * reply count, and lets Android pass it between components through a Parcel. The parcel
 * constructor and writeToParcel must handle the fields in the same order: id, user, content,
 * likes, like, created_at, reply_overview, type, reply_to, replies_count. A field added to one
 * side only would shift every field read after it.
 */
package com.brinonia.app.models

import android.os.Parcel
import android.os.Parcelable

data class Comment(
    var id: Long = 0,
    var user: AuthorInfo = AuthorInfo(),
    var content: String = "",
    var created_at: Long = 0,
    var likes: String = "",
    var like: Boolean = false,
    var reply_overview: ArrayList<Comment> = arrayListOf(),
    var type: Int = -1,
    var reply_to: CommentReply? = null,
    var replies_count: Long = 0
) : Parcelable {
    // Named arguments keep the parcel read order, which differs from the parameter order
    constructor(parcel: Parcel) : this(
        id = parcel.readLong(),
        user = parcel.readParcelable(AuthorInfo::class.java.classLoader) ?: AuthorInfo(),
        content = parcel.readString() ?: "",
        likes = parcel.readString() ?: "",
        like = parcel.readByte() != 0.toByte(),
        created_at = parcel.readLong(),
        reply_overview = parcel.let {
            // readList fills this empty list in place, and each nested Comment is rebuilt through
            // CREATOR using Comment's class loader.
            val arr: ArrayList<Comment> = arrayListOf()
            it.readList(arr, Comment::class.java.classLoader)
            arr
        },
        type = parcel.readInt(),
        reply_to = parcel.readParcelable(CommentReply::class.java.classLoader),
        replies_count = parcel.readLong()
    )

    /**
     * Any change to this write order must also be made to the named arguments of the parcel
     * constructor.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeParcelable(user, flags)
        parcel?.writeString(content)
        parcel?.writeString(likes)
        // The Boolean is stored as one byte, and the constructor reads any nonzero byte back as
        // true.
        parcel?.writeByte(if (like) 1 else 0)
        parcel?.writeLong(created_at)
        parcel?.writeList(reply_overview)
        parcel?.writeInt(type)
        // reply_to may be null; writeParcelable then writes a null marker, and the constructor
        // reads reply_to back as null.
        parcel?.writeParcelable(reply_to, flags)
        parcel?.writeLong(replies_count)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Comment> {
        override fun createFromParcel(parcel: Parcel): Comment {
            return Comment(parcel)
        }

        override fun newArray(size: Int): Array<Comment?> {
            return arrayOfNulls(size)
        }
    }
}
