/*
 * Holds a vote's weight as text and its income, and round-trips both through an Android Parcel via
 * writeToParcel and the CREATOR companion.
 */
package com.brinonia.app.models

import android.os.Parcel
import android.os.Parcelable

data class VoteResult(
    val vote_weight: String = "0.00",
    val income: Double = 0.0
) : Parcelable {
    /**
     * Reads the string, then the double, in the same order writeToParcel writes them; a null
     * string falls back to "0.00".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "0.00",
        parcel.readDouble()
    )

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(vote_weight)
        parcel?.writeDouble(income)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VoteResult> {
        override fun createFromParcel(parcel: Parcel): VoteResult {
            return VoteResult(parcel)
        }

        override fun newArray(size: Int): Array<VoteResult?> {
            return arrayOfNulls(size)
        }
    }

}
