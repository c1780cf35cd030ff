/*
 * Shows the images of one bucket full screen in a swipeable pager, or all images when the bucket
 * is 0, and lets the user pick or unpick them. The start page, limit and already chosen list come
 * from the intent built by start, and the images come from a MediaStore cursor held open until the
 * activity is destroyed. Each toggle and page change redraws the pick icon, and each toggle also
 * redraws the finish count. On leaving, the chosen list is returned only if it changed or the
 * finish button was pressed.
 */
package com.fenmetro.hmage.picker

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import android.widget.Toast
import com.fenmetro.hmage.HmageConfig
import com.fenmetro.hmage.R

class HmageOriginActivity : AppCompatActivity() {

    private lateinit var pager: HmageOriginPager
    private lateinit var adapter: OriginAdapter

    private lateinit var pick: TextView
    private lateinit var finish: TextView
    private lateinit var back: TextView

    private var position: Int = 0
    private var bucket: Long = 0L
    private var limit: Int = 0
    private var chosen: ArrayList<Hmage> = ArrayList()
    private var imageCursor: Cursor? = null

    // 是否改变了 chosen
    private var changed = false

    /**
     * When changed is false, any result set earlier is kept, such as the one from the finish
     * button. Otherwise that result is replaced with the current chosen list.
     */
    override fun finish() {
        if (changed) {
            val intent = Intent()
            intent.putExtra("chosen", adapter.chosen)
            setResult(Activity.RESULT_OK, intent)
        }
        super.finish()
    }

    /**
     * The cursor is shared with the pager adapter, so it is closed only here, when the activity is
     * destroyed.
     */
    override fun onDestroy() {
        imageCursor?.close()
        imageCursor = null
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(HmageConfig.theme)
        setContentView(R.layout.hmage_activity_origin)

        // Missing extras fall back to 0 and an empty list, and bucket 0 makes the query below
        // return every image.
        bucket = intent?.getLongExtra("bucket", 0L) ?: 0L
        position = intent?.getIntExtra("position", 0) ?: 0
        limit = intent?.getIntExtra("limit", 0) ?: 0
        chosen = intent?.getParcelableArrayListExtra("chosen") ?: ArrayList()

        pager = findViewById(R.id.hmage_origin_pager) as HmageOriginPager

        val cursor = MediaQuery.queryImages(this, bucket)
        // When the query returns no cursor, the pager gets no adapter and none of the buttons get
        // listeners.
        if (cursor != null) {
            imageCursor = cursor
            adapter = OriginAdapter(chosen, cursor)
            // Keeps one page on each side of the current one alive.
            pager.offscreenPageLimit = 1
            pager.adapter = adapter
            pager.currentItem = position

            pick = findViewById(R.id.hmage_origin_pick) as TextView
            finish = findViewById(R.id.hmage_origin_finish) as TextView
            back = findViewById(R.id.hmage_origin_back) as TextView

            if (adapter.isChosen(position)) {
                pick.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.drawable.hmage_origin_chosen, null), null, null, null)
            } else {
                pick.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.drawable.hmage_origin_unchecked, null), null, null, null)
            }

            // With a limit set the count reads as chosen/limit, for example "3/9". With a limit of
            // 0 or less it reads as the bare count, "3".
            finish.text = resources.getString(R.string.finish_with_count, if (limit > 0) "${chosen.size}/$limit" else chosen.size.toString())

            back.setOnClickListener { finish() }
            finish.setOnClickListener {
                // 完成，返回 chosen
                changed = false
                // changed is cleared first so that the finish override does not replace this
                // result, which carries the finish flag, with one that lacks it.
                val intent = Intent()
                intent.putExtra("chosen", adapter.chosen)
                intent.putExtra("finish", true)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

            pick.setOnClickListener {
                // A new pick is allowed when there is no limit or while limit exceeds the chosen count; an already
                // chosen page can always be unpicked. With limit 9 and 9 chosen, only unpicking
                // works.
                if (limit <= 0 || limit > adapter.chosen.size || adapter.isChosen(pager.currentItem)) {
                    // A true return shows the chosen icon and a false one the unchecked icon.
                    if (adapter.toggle(pager.currentItem)) {
                        pick.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.drawable.hmage_origin_chosen, null), null, null, null)
                    } else {
                        pick.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.drawable.hmage_origin_unchecked, null), null, null, null)
                    }
                    finish.text = resources.getString(R.string.finish_with_count, if (limit > 0) "${adapter.chosen.size}/$limit" else adapter.chosen.size.toString())
                    // 标识 chosen 被改变了
                    changed = true
                } else {
                    Toast.makeText(this, R.string.over_limit, Toast.LENGTH_SHORT).show()
                }
            }

            // 对 Pager 修改	pick 的状态
            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                // Only the icon follows the page here, because the finish count depends on the
                // chosen list alone.
                override fun onPageSelected(position: Int) {
                    if (adapter.isChosen(position)) {
                        pick.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.drawable.hmage_origin_chosen, null), null, null, null)
                    } else {
                        pick.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.drawable.hmage_origin_unchecked, null), null, null, null)
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })
        }
    }

    companion object {
        /**
         * The caller receives the result in onActivityResult under request code 30926. The list is
         * under "chosen" and, after the finish button, "finish" is true.
         */
        fun start(activity: Activity, bucket: Long, position: Int, chosen: ArrayList<Hmage>, limit: Int) {
            val intent = Intent(activity, HmageOriginActivity::class.java)
            intent.putExtra("bucket", bucket)
            intent.putExtra("position", position)
            intent.putExtra("limit", limit)
            intent.putExtra("chosen", chosen)

            activity.startActivityForResult(intent, 30926)
        }
    }
}
