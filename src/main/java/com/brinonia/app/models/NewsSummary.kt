/*
 * Holds four message counts and implements Parcelable by hand, writing them to and reading them
 * from an Android Parcel as four ints.
 */
package com.brinonia.app.models

import android.os.Parcel
import android.os.Parcelable

data class NewsSummary(var msg_repost: Int = 0,//转发数
                       var msg_like:   Int = 0,//点赞数
                       var msg_comment: Int= 0,//评论数
                       val msg_chat:    Int= 0): Parcelable {
    /**Parcelable的方法 */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt()) {
    }

    /**
     * The write order (repost, like, comment, chat) must match the read order in the Parcel
     * constructor, or the counts get swapped.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeInt(msg_repost)
        parcel?.writeInt(msg_like)
        parcel?.writeInt(msg_comment)
        parcel?.writeInt(msg_chat)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion by the name CREATOR to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<NewsSummary> {
        override fun createFromParcel(parcel: Parcel): NewsSummary {
            return NewsSummary(parcel)
        }

        override fun newArray(size: Int): Array<NewsSummary?> {
            return arrayOfNulls(size)
        }
    }
}
