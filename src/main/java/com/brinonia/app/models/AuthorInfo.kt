package com.brinonia.app.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 用户信息。Counts are strings as the server sends them; gender 0 男, 1 女, 2 保密.
 */
data class AuthorInfo(
    var user_id: Long = 0L,
    var nickname: String = "",
    var avatar: String = "",
    var self_intro: String = "",
    var gender: Int = 0,
    var following: Boolean = false,
    var follow_me: Boolean = false,
    var followers: String = "0",
    var followings: String = "0",
    var articles_count: String = "0",
    var followed_at: Long = 0L,
    var nickname_changeable: Boolean = false,
    var reg_date: String = ""
) : Parcelable {
    constructor(parcel: Parcel) : this() {
        user_id = parcel.readLong()
        nickname = parcel.readString() ?: ""
        avatar = parcel.readString() ?: ""
        self_intro = parcel.readString() ?: ""
        gender = parcel.readInt()
        following = parcel.readByte() != 0.toByte()
        follow_me = parcel.readByte() != 0.toByte()
        followers = parcel.readString() ?: "0"
        followings = parcel.readString() ?: "0"
        articles_count = parcel.readString() ?: "0"
        followed_at = parcel.readLong()
        nickname_changeable = parcel.readByte() != 0.toByte()
        reg_date = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(user_id)
        parcel.writeString(nickname)
        parcel.writeString(avatar)
        parcel.writeString(self_intro)
        parcel.writeInt(gender)
        parcel.writeByte(if (following) 1 else 0)
        parcel.writeByte(if (follow_me) 1 else 0)
        parcel.writeString(followers)
        parcel.writeString(followings)
        parcel.writeString(articles_count)
        parcel.writeLong(followed_at)
        parcel.writeByte(if (nickname_changeable) 1 else 0)
        parcel.writeString(reg_date)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AuthorInfo> {
        override fun createFromParcel(parcel: Parcel): AuthorInfo = AuthorInfo(parcel)
        override fun newArray(size: Int): Array<AuthorInfo?> = arrayOfNulls(size)
    }
}
