/*
 * Moves a report's fields between Android components by writing them into a Parcel and rebuilding
 * them from one. writeToParcel writes the fields in a fixed order. The Parcel constructor, reached
 * through CREATOR, reads them back in that same order, so adding, removing or reordering a field
 * means changing both together. Booleans travel as single bytes, and strings read back as null
 * become empty.
 */
package com.brinonia.app.models

import android.os.Parcel
import android.os.Parcelable

data class ReportCreate(
    var id: Long = 0L,
    var type: Int = -1,
    var is_comment: Boolean = false,
    var is_reply: Boolean = false,
    var title: String = "",
    var content: String = "",
    var image: String = "",
    var image_count: Int = 0,
    var avatar: String = "",
    var created_at: Long = 0L,
    var name: String = ""
) : Parcelable {

    /**
     * Starts from the no-argument defaults and overwrites each field in turn; a byte of 0 gives
     * false, and any other value gives true.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        type = parcel.readInt()
        is_comment = parcel.readByte() != 0.toByte()
        is_reply = parcel.readByte() != 0.toByte()
        title = parcel.readString() ?: ""
        content = parcel.readString() ?: ""
        image = parcel.readString() ?: ""
        image_count = parcel.readInt()
        avatar = parcel.readString() ?: ""
        created_at = parcel.readLong()
        name = parcel.readString() ?: ""
    }

    /**
     * With a null parcel, every write is skipped rather than throwing.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeInt(type)
        parcel?.writeByte(if (is_comment) 1.toByte() else 0.toByte())
        parcel?.writeByte(if (is_reply) 1.toByte() else 0.toByte())
        parcel?.writeString(title)
        parcel?.writeString(content)
        parcel?.writeString(image)
        parcel?.writeInt(image_count)
        parcel?.writeString(avatar)
        parcel?.writeLong(created_at)
        parcel?.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ReportCreate> {
        override fun createFromParcel(parcel: Parcel): ReportCreate {
            return ReportCreate(parcel)
        }

        override fun newArray(size: Int): Array<ReportCreate?> {
            return arrayOfNulls(size)
        }
    }
}
