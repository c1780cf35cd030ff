package com.fenmetro.hmage.picker

import android.os.Parcel
import android.os.Parcelable

// 一张图片：媒体库 id（拍照所得为 0）、文件路径、宽高、是否 GIF
data class Hmage(
        val id: Long,
        val path: String,
        val width: Int = 0,
        val height: Int = 0,
        val isGif: Boolean = false
) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readString() ?: "", parcel.readInt(), parcel.readInt(), parcel.readByte() != 0.toByte())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(path)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeByte(if (isGif) 1.toByte() else 0.toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Hmage> {
        override fun createFromParcel(parcel: Parcel): Hmage {
            return Hmage(parcel)
        }

        override fun newArray(size: Int): Array<Hmage?> {
            return arrayOfNulls(size)
        }
    }
}
