/*
 * Carries a repost between Android components as a Parcelable: writeToParcel flattens each field
 * into a Parcel, and the Parcel constructor, reached through CREATOR, reads them back. Both must
 * keep the same field order, so a new field goes in at matching positions in both.
 */
package com.brinonia.app.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 转发数据
 */

data class Repost(
    var source_type: Int = -1,
    var id: Long = 0L,
    var author: AuthorInfo = AuthorInfo(),
    var title: String = "",
    var content: String = "",
    var truncate: Boolean = false,
    var images: ArrayList<String>? = null,
    var image_thumbs: ArrayList<String>? = null,
    var created_at: Long = 0L,
    var reposts: String = "",
    var likes: String = "",
    var comments: String = "") : Parcelable {
    constructor(parcel: Parcel) : this() {
        source_type = parcel.readInt()
        id = parcel.readLong()
        // If the parcel yields null for the author or a string, the empty default is used instead.
        author = parcel.readParcelable(AuthorInfo::class.java.classLoader) ?: AuthorInfo()
        title = parcel.readString() ?: ""
        content = parcel.readString() ?: ""
        truncate = parcel.readByte() != 0.toByte()
        // A null list is written as length -1, so it reads back as an empty list rather than null.
        images = ArrayList<String>().apply {
            parcel.readList(this, String::class.java.classLoader)
        }
        image_thumbs = ArrayList<String>().apply {
            parcel.readList(this, String::class.java.classLoader)
        }
        created_at = parcel.readLong()
        reposts = parcel.readString() ?: ""
        likes = parcel.readString() ?: ""
        comments = parcel.readString() ?: ""
    }

    /**
     * With a null parcel every safe call is skipped and nothing is written.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeInt(source_type)
        parcel?.writeLong(id)
        parcel?.writeParcelable(author, flags)
        parcel?.writeString(title)
        parcel?.writeString(content)
        parcel?.writeByte(if (truncate) 1 else 0)
        parcel?.writeList(images)
        parcel?.writeList(image_thumbs)
        parcel?.writeLong(created_at)
        parcel?.writeString(reposts)
        parcel?.writeString(likes)
        parcel?.writeString(comments)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the static CREATOR field through which Android finds this
     * creator.
     */
    companion object CREATOR : Parcelable.Creator<Repost> {
        override fun createFromParcel(parcel: Parcel): Repost {
            return Repost(parcel)
        }

        override fun newArray(size: Int): Array<Repost?> {
            return arrayOfNulls(size)
        }
    }
}
