/*
 * Holds one browsed item's details (title, timestamps, vote weights, author, images, content,
 * counters and flags) and moves it across Android Parcels. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, and CREATOR rebuilds instances
 * through that constructor.
 */
package com.brinonia.app.models

import android.os.Parcel
import android.os.Parcelable

data class BrowseDetail(
        var id: Long = 0,
        var title: String = "",
        var published_at: Long = 0,
        var created_at: Long = 0,
        var upvote_weight: String = "",
        var downvote_weight: String = "",
        var author: AuthorInfo = AuthorInfo(),
        var images: ArrayList<String>? = null,
        var content: String = "",
        var collected: Boolean = false,
        var reposts: String = "",
        var comments: String = "",
        var collects: String = "",
        var likes: String = "",
        var like: Boolean = false,
        var vote_result: VoteResult? = null,
        var status: Int = 0
) : Parcelable {

    /**
     * Starts from all defaults, then overwrites each field in the exact order writeToParcel wrote
     * it. A reordered or one-sided field would shift every later read. A null string read back
     * becomes empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        title = parcel.readString() ?: ""
        published_at = parcel.readLong()
        created_at = parcel.readLong()
        upvote_weight = parcel.readString() ?: ""
        downvote_weight = parcel.readString() ?: ""
        author = parcel.readParcelable(AuthorInfo::class.java.classLoader)
                ?: AuthorInfo()

        // images is always left as a new non-null list here, whatever was written.
        val list = ArrayList<String>()
        parcel.readList(list, String::class.java.classLoader)
        images = list
        content = parcel.readString() ?: ""
        // Booleans travel as one byte: written as 1 or 0, and read back as true for any nonzero
        // value.
        collected = parcel.readByte() != 0.toByte()
        reposts = parcel.readString() ?: ""
        comments = parcel.readString() ?: ""
        collects = parcel.readString() ?: ""
        likes = parcel.readString() ?: ""
        like = parcel.readByte() != 0.toByte()
        // Unlike author, a missing vote result stays null.
        vote_result = parcel.readParcelable(VoteResult::class.java.classLoader)
        status = parcel.readInt()
    }

    /**
     * With a null parcel every write is skipped and nothing is stored.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeString(title)
        parcel?.writeLong(published_at)
        parcel?.writeLong(created_at)
        parcel?.writeString(upvote_weight)
        parcel?.writeString(downvote_weight)
        parcel?.writeParcelable(author, flags)
        parcel?.writeList(images)
        parcel?.writeString(content)
        parcel?.writeByte(if (collected) 1 else 0)
        parcel?.writeString(reposts)
        parcel?.writeString(comments)
        parcel?.writeString(collects)
        parcel?.writeString(likes)
        parcel?.writeByte(if (like) 1 else 0)
        parcel?.writeParcelable(vote_result, flags)
        parcel?.writeInt(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through the static CREATOR field that this named companion yields.
     */
    companion object CREATOR : Parcelable.Creator<BrowseDetail> {
        override fun createFromParcel(parcel: Parcel): BrowseDetail {
            return BrowseDetail(parcel)
        }

        override fun newArray(size: Int): Array<BrowseDetail?> {
            return arrayOfNulls(size)
        }
    }
}
