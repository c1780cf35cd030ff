/*
 * Carries a photo's height, width, GIF flag and source string, and lets Android pass it through a
 * Parcel and rebuild it via CREATOR.
 */
package com.brinonia.app.models

import android.os.Parcel
import android.os.Parcelable

data class PhotoSection(var height: Int = 100, var width: Int = 100, var isGif: Boolean = false, var src: String = ""):Parcelable
{
    // Reads fields in the same order writeToParcel writes them; a null string becomes empty, and
    // any nonzero byte counts as GIF.
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readString() ?: ""
    ) {
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeInt(height)
        parcel?.writeInt(width)
        parcel?.writeByte(if (isGif) 1 else 0)
        parcel?.writeString(src)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PhotoSection> {
        override fun createFromParcel(parcel: Parcel): PhotoSection {
            return PhotoSection(parcel)
        }

        override fun newArray(size: Int): Array<PhotoSection?> {
            return arrayOfNulls(size)
        }
    }
}
