/*
 * Holds the id and nickname of the user a comment replies to, and writes them to and reads them
 * from a Parcel.
 */
package com.brinonia.app.models

import android.os.Parcel
import android.os.Parcelable

data class CommentReply(var user_id:Long=0,var nickname:String="") : Parcelable {
    constructor(parcel: Parcel) : this(
        nickname = parcel.readString() ?: "",
        user_id = parcel.readLong()
    )

    /**
     * nickname is written before user_id, the same order the constructor reads them; changing only
     * one side would misread both fields.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(nickname)
        parcel?.writeLong(user_id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CommentReply> {
        override fun createFromParcel(parcel: Parcel): CommentReply {
            return CommentReply(parcel)
        }

        override fun newArray(size: Int): Array<CommentReply?> {
            return arrayOfNulls(size)
        }
    }
}
