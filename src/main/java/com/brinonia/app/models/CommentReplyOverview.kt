/*
 * Holds a short preview of a reply: its author, its text and a full_text flag. The fields are
 * written to and read back from a Parcel in the same order.
 */
package com.brinonia.app.models

import android.os.Parcel
import android.os.Parcelable

data class CommentReplyOverview(
    var user: AuthorInfo = AuthorInfo(),
    var content: String = "",
    var full_text: Boolean = true
) : Parcelable {
    /**
     * Positional arguments read user, content and full_text in write order; a null user or content
     * falls back to the default value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(AuthorInfo::class.java.classLoader) ?: AuthorInfo(),
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeParcelable(user, flags)
        parcel?.writeString(content)
        // Written as byte 1 or 0; the default is true.
        parcel?.writeByte(if (full_text) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CommentReplyOverview> {
        override fun createFromParcel(parcel: Parcel): CommentReplyOverview {
            return CommentReplyOverview(parcel)
        }

        override fun newArray(size: Int): Array<CommentReplyOverview?> {
            return arrayOfNulls(size)
        }
    }
}
