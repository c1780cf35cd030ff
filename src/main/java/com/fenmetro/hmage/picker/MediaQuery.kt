/*
 * Reads image albums and image rows from the external MediaStore, newest first by date taken.
 * queryBuckets builds one Bucket per album with its newest image as cover. queryAllBucket builds
 * the all-images entry with id 0. queryImages returns an open cursor that the caller must close.
 */
package com.fenmetro.hmage.picker

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.provider.MediaStore

internal object MediaQuery {

    fun queryBuckets(context: Context): ArrayList<Bucket> {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA)
        // Every image row is read and grouped by bucket id below, so there is one bucket per id
        // and the newest image of each bucket is its cover.
        val selection: String? = null
        val cursor = context.contentResolver.query(uri, projection, selection, null, "datetaken DESC")
        val buckets: ArrayList<Bucket> = ArrayList()

        if (cursor == null) {
            return ArrayList()
        }

        // The first pass counts rows per bucket id. For rows with ids A, B, A the counts are A 2
        // and B 1, and the next pass adds A with size 2, then B, then finds no count left for the
        // second A and skips it.
        val counts = HashMap<Long, Int>()
        while (cursor.moveToNext()) {
            counts[cursor.getLong(0)] = (counts[cursor.getLong(0)] ?: 0) + 1
        }

        // Rewinds the cursor, which the counting loop left past its end.
        if (cursor.moveToFirst()) {
            // The column indexes follow the projection: 0 id, 1 name, 2 path used as cover.
            counts.remove(cursor.getLong(0))?.let { buckets.add(Bucket(cursor.getLong(0), cursor.getString(2), it, cursor.getString(1))) }
        }

        while (cursor.moveToNext()) {
            counts.remove(cursor.getLong(0))?.let { buckets.add(Bucket(cursor.getLong(0), cursor.getString(2), it, cursor.getString(1))) }
        }

        cursor.close()
        return buckets
    }

    // bucket == 0L 查询全部
    fun queryImages(context: Context, bucket: Long = 0L): Cursor? {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.MIME_TYPE)

        // The bucket id is passed as a bound argument rather than written into the selection text.
        val cursor = context.contentResolver.query(uri, projection, if (bucket == 0L) null else "${MediaStore.Images.ImageColumns.BUCKET_ID}=?", if (bucket == 0L) null else arrayOf(bucket.toString()), "datetaken DESC")

        return cursor
    }

    @SuppressLint("Recycle")
    fun queryAllBucket(context: Context): Bucket {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.ImageColumns.DATA, "COUNT(*) as count")
        val cursor = context.contentResolver.query(uri, projection, null, null, "datetaken DESC LIMIT 1")
        if (cursor != null) {
            cursor.moveToFirst()

            // Column 0 is used as the cover path and column 1 as the count, and a null path
            // becomes an empty string.
            val bucket = Bucket(0L, cursor.getString(0) ?: "", cursor.getInt(1), "全部")

            cursor.close()

            return bucket
        } else {
            return Bucket()
        }
    }
}
