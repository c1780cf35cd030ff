/*
 * Holds one section's type, text, selection range, selected flag and optional photo, and makes it
 * Parcelable: writeToParcel writes the fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that order.
 */
package com.brinonia.app.models

import android.os.Parcel
import android.os.Parcelable

data class Section(
        var type: Int = 10,
        var content: String = "",
        var selectionStart: Int = 0,
        var selectionEnd: Int = 0,
        var selected: Boolean = false,
        var imgContent: PhotoSection? = null
) : Parcelable {
    /**
     * Reads must follow the write order exactly; a missing string comes back empty and a null
     * photo comes back as a default PhotoSection.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readParcelable(PhotoSection::class.java.classLoader) ?: PhotoSection()
    ) {
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeInt(type)
        parcel?.writeString(content)
        parcel?.writeInt(selectionStart)
        parcel?.writeInt(selectionEnd)
        parcel?.writeByte(if (selected) 1 else 0)
        parcel?.writeParcelable(imgContent, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Section> {
        override fun createFromParcel(parcel: Parcel): Section {
            return Section(parcel)
        }

        override fun newArray(size: Int): Array<Section?> {
            return arrayOfNulls(size)
        }
    }

}
