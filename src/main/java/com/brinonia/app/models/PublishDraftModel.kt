/*
 * Holds a draft's content, title and type, and passes them through a Parcel as three strings in a
 * fixed order.
 */
package com.brinonia.app.models

import android.os.Parcel
import android.os.Parcelable

data class PublishDraftModel(var content:String = "",var title:String? = null,var type:String? = null) :Parcelable{
    /**
     * A null title or type read back from the Parcel becomes an empty string, so a round trip does
     * not keep null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "") {
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(content)
        parcel?.writeString(title)
        parcel?.writeString(type)
    }

    override fun describeContents(): Int {
        return 0;
    }

    companion object CREATOR : Parcelable.Creator<PublishDraftModel> {
        override fun createFromParcel(parcel: Parcel): PublishDraftModel {
            return PublishDraftModel(parcel)
        }

        override fun newArray(size: Int): Array<PublishDraftModel?> {
            return arrayOfNulls(size)
        }
    }
}
