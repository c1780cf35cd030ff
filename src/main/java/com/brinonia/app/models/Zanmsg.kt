/*
 * Holds one post with its author, optional repost, text, image lists, counts kept as strings, the
 * viewer's like and collect flags and comments, and lets it travel between Android components as a
 * Parcelable. writeToParcel writes the fields in declaration order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so the two must always change
 * together.
 */
package com.brinonia.app.models

import android.os.Parcel
import android.os.Parcelable

data class Zanmsg(
        var id: Long = 0,
        var author: AuthorInfo = AuthorInfo(),
        var repost_overview: Repost? = null,
        var content: String = "",
        var truncate: Boolean = false,
        var images: ArrayList<String>? = null,
        var image_thumbs: ArrayList<String>? = null,
        var likes: String = "",
        var reposts:String = "",
        var comments: String = "",
        var collects: String = "",
        var like: Boolean = false,
        var collected: Boolean = false,
        var created_at: Long = 0,
        var comment_list: ArrayList<Comment>? = null
) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel wrote them. A null author comes back as
     * a default AuthorInfo, and a null images, image_thumbs or comment_list comes back as an empty
     * list rather than null, since each is read into a fresh ArrayList.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readParcelable(AuthorInfo::class.java.classLoader) ?: AuthorInfo(),
            parcel.readParcelable(Repost::class.java.classLoader),
            parcel.readString() ?: "",
            parcel.readByte() != 0.toByte(),
            ArrayList<String>().apply { parcel.readList(this, String::class.java.classLoader) },
            ArrayList<String>().apply { parcel.readList(this, String::class.java.classLoader) },
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readLong(),
            ArrayList<Comment>().apply { parcel.readList(this, Comment::class.java.classLoader) }) {
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeParcelable(author, flags)
        parcel?.writeParcelable(repost_overview, flags)
        parcel?.writeString(content)
        // Each Boolean is stored as one byte, 1 or 0, which the constructor turns back into a
        // Boolean with != 0.
        parcel?.writeByte(if (truncate) 1 else 0)
        parcel?.writeList(images)
        parcel?.writeList(image_thumbs)
        parcel?.writeString(likes)
        parcel?.writeString(reposts)
        parcel?.writeString(comments)
        parcel?.writeString(collects)
        parcel?.writeByte(if (like) 1 else 0)
        parcel?.writeByte(if (collected) 1 else 0)
        parcel?.writeLong(created_at)
        parcel?.writeList(comment_list)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The name CREATOR lets the Android framework find this object when it unparcels Zanmsg
     * values; createFromParcel hands the Parcel to the secondary constructor.
     */
    companion object CREATOR : Parcelable.Creator<Zanmsg> {
        override fun createFromParcel(parcel: Parcel): Zanmsg {
            return Zanmsg(parcel)
        }

        override fun newArray(size: Int): Array<Zanmsg?> {
            return arrayOfNulls(size)
        }
    }
}
