/*
 * Runs the image picker against Media, a ContentProvider registered under the MediaStore
 * authority, so the picker's queries see three fixed images. openPicker starts the picker through
 * HmageConfig.startPicker and builds the list activity from the started intent. The tests tap grid
 * cells: the chosen toggle picks an image, and the image itself opens HmageOriginActivity. They
 * read the picks from the "chosen" extra of the list's result intent.
 */
package com.fenmetro.hmage.picker

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.widget.Spinner
import com.fenmetro.hmage.HmageConfig
import com.fenmetro.hmage.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Plays the device's media store: images 1 and 3 in album 7, image 2 in album 8, taken in id order. */
class Media : ContentProvider() {
    /**
     * Builds one image row as a map of column name to value; datetaken equals the id.
     */
    private fun img(id: Long, bucket: Long) = mapOf("_id" to id, "_data" to "/sd/$id.jpg", "width" to 9, "height" to 9,
        "mime_type" to "image/jpeg", "bucket_id" to bucket, "bucket_display_name" to "b$bucket", "datetaken" to id)
    private val images = listOf(img(1, 7), img(2, 8), img(3, 7))

    /**
     * Tells the picker's queries apart by the request. A GROUP BY in the selection gives one row
     * per bucket. A COUNT column gives one row for all matching images. Otherwise there is one row
     * per image. When selection args are given, the first one filters by bucket_id. Rows come
     * highest id first.
     */
    override fun query(uri: Uri, p: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val projection = p!!
        val rows = images.filter { args == null || it["bucket_id"].toString() == args[0] }.sortedByDescending { it["_id"] as Long }
        val groups = when {
            selection?.contains("GROUP BY") == true -> rows.groupBy { it["bucket_id"] }.values.toList()
            projection.any { it.startsWith("COUNT") } -> listOf(rows)
            else -> rows.map { listOf(it) }
        }
        // In each row, a COUNT column gets the group size and every other column comes from the
        // group's first row. For example, bucket 7 gives count 2 with _id 3. A column name not in
        // the map becomes null.
        return MatrixCursor(projection).apply { groups.forEach { g -> addRow(projection.map { if (it.startsWith("COUNT")) g.size else g[0][it] }) } }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class HmagePickerTest {
    private lateinit var host: Activity

    @Before
    fun setUp() {
        // Registered before the host activity is built, so the picker's queries reach Media.
        Robolectric.buildContentProvider(Media::class.java).create(MediaStore.AUTHORITY)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun openPicker(limit: Int): HmageListActivity {
        HmageConfig.startPicker(host, limit, true)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(30927, started.requestCode)
        // Idles so that loading finishes before the grid is read.
        return Robolectric.buildActivity(HmageListActivity::class.java, started.intent).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tap(list: Activity, position: Int, id: Int) {
        // Uses the view holder bound at that adapter position; !! throws if the position is not
        // bound.
        list.findViewById<RecyclerView>(R.id.hmage_list_images).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<android.view.View>(id).performClick()
        idle()
    }

    @Test
    fun picksInGridAndPagerAndReturnsChosen() {
        val list = openPicker(9)
        val album = list.findViewById<Spinner>(R.id.hmage_list_album)
        val grid = list.findViewById<RecyclerView>(R.id.hmage_list_images)
        // The first entry is the all-images bucket, followed by one entry per bucket from the
        // GROUP BY query.
        assertEquals(listOf("全部", "b7", "b8"), (0 until album.count).map { (album.adapter.getItem(it) as Bucket).Name })
        album.setSelection(2); idle()
        // Album b8 holds one image, yet the grid shows two items.
        assertEquals(2, grid.adapter!!.itemCount)
        album.setSelection(0); idle()
        assertEquals(4, grid.adapter!!.itemCount)
        // An item with id -1 comes first, then the images newest first, so image positions start
        // at 1.
        assertEquals(listOf(-1L, 3L, 2L, 1L), (0..3).map { grid.adapter!!.getItemId(it) })

        // Picks image 3 at position 1 with its chosen toggle, then opens image 1 at position 3 in
        // the pager.
        tap(list, 1, R.id.hmage_adapter_img_chosen)
        tap(list, 3, R.id.hmage_adapter_img)
        val pager = shadowOf(list).nextStartedActivityForResult
        assertEquals(30926, pager.requestCode)
        val origin = Robolectric.buildActivity(HmageOriginActivity::class.java, pager.intent).setup().get()
        // Picks the image shown in the pager and finishes. Its result is fed back to the list,
        // which then finishes with RESULT_OK.
        origin.findViewById<android.view.View>(R.id.hmage_origin_pick).performClick()
        origin.findViewById<android.view.View>(R.id.hmage_origin_finish).performClick()
        shadowOf(list).receiveResult(pager.intent, Activity.RESULT_OK, shadowOf(origin).resultIntent)

        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        val chosen = shadowOf(list).resultIntent.getParcelableArrayListExtra<Hmage>("chosen")!!
        // Picks come back in the order they were made: first from the grid, then from the pager.
        assertEquals(listOf("/sd/3.jpg", "/sd/1.jpg"), chosen.map { it.path })
    }

    @Test
    fun refusesPicksPastTheLimit() {
        val list = openPicker(1)
        tap(list, 1, R.id.hmage_adapter_img_chosen)
        // With a limit of 1, a second pick is refused with the over_limit toast. Finishing returns
        // only the first pick.
        tap(list, 2, R.id.hmage_adapter_img_chosen)
        assertEquals(list.getString(R.string.over_limit), ShadowToast.getTextOfLatestToast())
        list.findViewById<android.view.View>(R.id.hmage_list_finish).performClick()
        assertEquals(listOf("/sd/3.jpg"), shadowOf(list).resultIntent.getParcelableArrayListExtra<Hmage>("chosen")!!.map { it.path })
    }
}
