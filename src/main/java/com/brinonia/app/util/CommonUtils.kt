/*
 * Gathers app-wide helpers in one singleton object. They cover unit conversion between dp, px and
 * sp, screen and bar sizes read from display metrics, and date labels built by comparing formatted
 * fields of now against a timestamp. They also cover back-end addresses that a stored setting can
 * redirect, cache folders under the app cache directory, hashing, number formatting and clickable
 * highlighted text. Screen sizes, menu width and share items are computed once, when the object
 * first loads. Text highlighting pairs highlightText, which finds matches and attaches spans, with
 * ItemClickSpan, which draws each match and forwards taps to the item's callback.
 */
package com.brinonia.app.util

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.brinonia.app.App
import com.brinonia.app.R
import com.brinonia.app.components.BottomMenu
import com.brinonia.app.models.SpannableSetItem
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.math.BigDecimal
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Matcher
import java.util.regex.Pattern

object CommonUtils {

    /**
     * Backslash must stay first because highlightText escapes in list order; escaping it later
     * would double the backslashes already inserted before the other characters.
     */
    private val regexSpecialChars =
            arrayListOf("\\", "$", "(", ")", "*", "+", ".", "[", "]", "?", "^", "{", "}", "|")
    private val screenHeight: Int = Resources.getSystem().displayMetrics.heightPixels

    private val screenWidth: Int = Resources.getSystem().displayMetrics.widthPixels

    /**
     * Splits the width, less 40 px of margin, into three equal columns, e.g. a 1080 px screen
     * gives (1080 - 40) / 3 = 346 px per item.
     */
    private val menuItemWidth: Int = (screenWidth - 40) / 3

    private val shareMenuItems = arrayOf(BottomMenu.Selection(0, "Lumora", "share", R.mipmap.share),
            BottomMenu.Selection(1, "微博", "share", R.mipmap.weibo),
            BottomMenu.Selection(2, "微信", "share", R.mipmap.wx),
            BottomMenu.Selection(3, "朋友圈", "share", R.mipmap.pyq),
            BottomMenu.Selection(4, "QQ", "share", R.mipmap.qq))

    fun dpToPx(dip: Int): Int {
        // The fractional density is kept and only the result is truncated, so at density 2.75, 10 dp gives 27 px.
        return (dip * Resources.getSystem().displayMetrics.density).toInt()
    }

    fun getShareMenuItems(): Array<BottomMenu.Selection> {
        return shareMenuItems
    }

    fun getScreenHeight(): Int {
        return screenHeight
    }

    fun getScreenWidth(): Int {
        return screenWidth
    }

    fun getNavigationBarHeight(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val point = DisplayMetrics()
        var navigationBarHeight = 0
        // Reads the full physical display size through reflection on getRealMetrics and subtracts
        // the height the default display reports as usable; if the lookup or the call throws, the
        // result stays 0.
        try {
            val c = Class.forName("android.view.Display")
            val method = c.getMethod("getRealMetrics", DisplayMetrics::class.java)
            method.invoke(display, point)
            navigationBarHeight = point.heightPixels - display.height
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return navigationBarHeight
    }

    fun getMenuItemWidth(): Int {
        return menuItemWidth
    }

    /**
     * Uses the given context's metrics rather than the system ones that dpToPx reads, and
     * truncates the converted value.
     */
    fun dipToPixels(context: Context, dipValue: Float): Int {
        val metrics: DisplayMetrics = context.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics).toInt()
    }

    fun dipToSp(context: Context, dip: Float): Float {
        val fontScale: Float = context.resources.displayMetrics.scaledDensity
        return dip * fontScale + 0.5f
    }

    fun pxToDp(px: Int): Int {
        return px / Resources.getSystem().displayMetrics.density.toInt()
    }

    var currentValue: String = ""

    @SuppressLint("SimpleDateFormat")
    fun formatDateTime(time: Long): String {
        val formatDateTime: StringBuilder = StringBuilder()
        val currentTime: Long = System.currentTimeMillis()
        if (SimpleDateFormat("yyyy").format(currentTime) != SimpleDateFormat("yyyy").format(time)) {
            try {
                formatDateTime.append(SimpleDateFormat("yyyy/MM/dd HH:mm").format(Date(time)))
            } catch (ex: Exception) {
            }
        } else if (SimpleDateFormat("MM/dd").format(currentTime) != SimpleDateFormat("MM/dd").format(
                        time)) {
            try {
                formatDateTime.append(SimpleDateFormat("MM/dd HH:mm").format(Date(time)))
            } catch (ex: Exception) {
            }
        } else {
            try {
                formatDateTime.append(SimpleDateFormat("HH:mm").format(Date(time)))
            } catch (ex: Exception) {
            }
        }
        return formatDateTime.toString()
    }

    fun getStatusBarHeight(context: Context): Double {
        val result: Double
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        result = if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId).toDouble()
        } else {
            // Without the system dimension, 25 dp is assumed and rounded up, e.g. density 2.75
            // gives 68.75 and then 69 px.
            Math.ceil(25.toDouble() * context.resources.displayMetrics.density.toDouble())
        }
        return result
    }

    fun getOnceDir(context: Context): File {
        val onceDir = File(context.cacheDir, "once")
        // Creates the folder only when it is missing, and the returned File points at that path
        // either way.
        if (!onceDir.exists()) {
            onceDir.mkdir()
        }
        return onceDir
    }

    @SuppressLint("SimpleDateFormat")
    fun formatRelativeTime(time: Long): String {
        val formatDateTime: StringBuilder = StringBuilder()
        val currentTime: Long = System.currentTimeMillis()
        val timeDiff: Long = currentTime - time

        // Thresholds are checked smallest first with integer division, so 90 minutes (5,400,000
        // ms) fails the minute test and yields 5,400,000 / 3,600,000 = 1 hour. A future timestamp
        // gives a negative difference and lands in this first branch. Anything a day or older
        // falls back to absolute date formatting, with the year shown only when it differs from
        // the current one.
        if (timeDiff < 60 * 1000) {
            formatDateTime.append("刚刚")
        } else if (timeDiff < 60 * 60 * 1000) {
            formatDateTime.append("${(timeDiff / (60 * 1000))}分钟前")
        } else if (timeDiff < 24 * 60 * 60 * 1000) {
            formatDateTime.append("${(timeDiff / (60 * 60 * 1000))}小时前")
        } else {
            if (SimpleDateFormat("yyyy").format(currentTime) != SimpleDateFormat("yyyy").format(
                            time)) {
                try {
                    formatDateTime.append(
                            SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(time)))
                } catch (ex: Exception) {
                }
            } else {
                try {
                    formatDateTime.append(SimpleDateFormat("MM-dd HH:mm").format(Date(time)))
                } catch (ex: Exception) {
                }
            }
        }
        return formatDateTime.toString()
    }

    @SuppressLint("SimpleDateFormat")
    fun formatRelativeDay(time: Long): String {
        val formatDateTime: StringBuilder = StringBuilder()
        val currentTime: Long = System.currentTimeMillis()
        // Today needs the whole date to match, and yesterday needs the same year and month with
        // day numbers one apart. A date in the previous month therefore falls through to the bare
        // two-digit day.
        if (SimpleDateFormat("yyyy/MM/dd").format(currentTime) == SimpleDateFormat(
                        "yyyy/MM/dd").format(time)) {
            formatDateTime.append("今天")
        } else if (SimpleDateFormat("yyyy/MM").format(currentTime) == SimpleDateFormat("yyyy/MM").format(
                        time) && SimpleDateFormat("dd").format(currentTime).toInt() - SimpleDateFormat(
                        "dd").format(time).toInt() == 1) {
            formatDateTime.append("昨天")
        } else {
            try {
                formatDateTime.append(SimpleDateFormat("dd").format(Date(time)))
            } catch (ex: Exception) {
            }
        }
        return formatDateTime.toString()
    }

    /**
     * Holds the text view looked up once from the row layout, so binding does not search the view
     * tree again.
     */
    class PagerViewHolder(listView: ViewGroup) : RecyclerView.ViewHolder(listView) {
        val textView: TextView = listView.findViewById(R.id.adapter_pager_text)
    }

    fun getApiUrl(): String {
        return "https://api.test.lumora.example"
    }

    /**
     * The setting "api_base_url" points the app at another back end (e.g. "http://127.0.0.1:8080");
     * empty means the app's own addresses.
     */
    private fun apiBaseSetting(): String = PrefsStore.getString(App.context, "api_base_url")

    /**
     * An empty setting falls back to the fixed address from getApiUrl; any non-empty setting is
     * used exactly as stored.
     */
    fun getApiBaseUrl(): String {
        return apiBaseSetting().ifEmpty { getApiUrl() }
    }

    fun getWssUrl(): String {
        // http -> ws, https -> wss
        return apiBaseSetting().replaceFirst("http", "ws").ifEmpty { "wss://wss.lumora.example" }
    }

    fun getH5Url(): String {
        return apiBaseSetting().ifEmpty { "https://lumora.example/h5" }
    }

    /**
     * Third-party sign-in calls keep their path but go to the setting's host when it is set.
     */
    fun signInUrl(url: String): String {
        val base = apiBaseSetting()
        // The regex matches only a leading scheme and host, up to the first slash, so the path and
        // query are kept and appended after the setting; a url without a scheme matches nothing
        // and is returned unchanged.
        return if (base.isEmpty()) url else url.replaceFirst(Regex("^[a-z]+://[^/]+"), base)
    }

    /**
     * Writes nothing unless isDebug is passed as true, so calls relying on the default are silent.
     */
    fun logInfo(info: String, isDebug: Boolean = false) {
        if (isDebug) {
            Log.i("LumoraTessel", info)
        }
    }

    fun formatDecimal(num: Double, digit: Int = 4): String {
        // ROUND_DOWN truncates toward zero instead of rounding, so 1.23456 with four digits
        // becomes 1.2345.
        var result: String = BigDecimal.valueOf(num).setScale(digit, BigDecimal.ROUND_DOWN).toString()
        // Stripping runs only when a decimal point exists, so 2.5000 becomes 2.5 and 3.0000
        // becomes 3, while an integer string such as 100 keeps its zeros.
        if (result.indexOf(".") > 0) {
            result = result.replace("0+?$".toRegex(), "") // 去掉多余的0
            result = result.replace("[.]$".toRegex(), "") // 如最后一位是.则去掉
        }
        return result
    }

    /**
     * Hashes the string's UTF-8 bytes and returns 32 lowercase hex characters, or an empty string
     * if MD5 is unavailable.
     */
    fun md5(src: String): String {
        try {
            //获取MD5加密类，64为8个字节，128位16个字节
            val instance: MessageDigest = MessageDigest.getInstance("MD5")
            //加密后的字节组数
            val result: ByteArray = instance.digest(src.toByteArray())
            val sb: StringBuffer = StringBuffer()
            for (b in result) {
                //将整数转化为十六进制
                var str: String = Integer.toHexString(b.toInt() and 0xFF)
                if (str.length < 2) {
                    str = "0" + str
                }
                sb.append(str)
            }
            return sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }

    fun getDraftDir(context: Context): File {
        val draftDir = File(context.cacheDir, "draft")
        if (!draftDir.exists()) {
            draftDir.mkdir()
        }
        return draftDir
    }

    fun clearOnceCache(context: Context) {
        // Deletion runs on a background coroutine and runCatching swallows any error, so the call
        // returns before the folder is gone; getOnceDir recreates it on its next use.
        GlobalScope.launch {
            kotlin.runCatching {
                val onceDir = File(context.cacheDir, "once")
                if (onceDir.exists()) {
                    onceDir.deleteRecursively()
                }
            }
        }
    }

    fun clearDraftCache(context: Context) {
        GlobalScope.launch {
            kotlin.runCatching {
                val onceDir = File(context.cacheDir, "draft")
                if (onceDir.exists()) {
                    onceDir.deleteRecursively()
                }
            }
        }
    }

    /**
     * Only strings made wholly of digits are changed, e.g. "41" becomes "42". Text with signs or
     * letters comes back unchanged, and so do digits too long for a Long, where toLong throws
     * inside runCatching.
     */
    fun addNumericOffset(src: String, offset: Long = 1L): String {
        var result: String = src;
        val reg = Regex("^[0-9]+$");
        if (reg.containsMatchIn(src)) {
            kotlin.runCatching {
                result = (src.toLong() + offset).toString()
            }
        }
        return result
    }

    fun highlightText(str: String, parameterArr: ArrayList<SpannableSetItem>): SpannableString {
        val spanString = SpannableString(str)
        for (item: SpannableSetItem in parameterArr) {
            var reg: String = item.reg
            for (rc: String in regexSpecialChars) {
                if (reg.contains(rc)) {
                    reg = reg.replace(rc, "\\" + rc)
                }
            }
            val p: Pattern = Pattern.compile(reg)
            val m: Matcher = p.matcher(spanString)
            // Each match gets its own span tied to the item, and unless the item type is "all" the
            // loop stops after the first match. Spans from different items are not checked for
            // overlap.
            while (m.find()) {
                val start = m.start()
                val end = m.end()
                spanString.setSpan(ItemClickSpan(item), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (item.type != "all") {
                    break
                }
            }
        }
        return spanString
    }

    fun copyToClipboard(context: Context, text: String, label: String = "tessel") {
        val clipboard: ClipboardManager = context.getSystemService(
                Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the primary clip and then shows a confirmation toast through DialogUtils.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        DialogUtils.showToast(context, "已复制")
    }

    /**
     * Draws a highlighted match with the item's color, underline, optional size and bold flag, and
     * runs the item's callback when the text is tapped.
     */
    class ItemClickSpan(item: SpannableSetItem) : ClickableSpan() {

        private val item: SpannableSetItem = item

        override fun onClick(widget: View) {
            item.clickFn?.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            // Color.parseColor throws IllegalArgumentException for an unparsable string. Text size
            // is applied only when positive, so zero keeps the view's own size.
            ds.color = Color.parseColor(item.color)
            ds.isUnderlineText = item.isUnderlineText
            if (item.textSize > 0) {
                ds.textSize = item.textSize
            }
            if (item.isBold) {
                ds.typeface = Typeface.DEFAULT_BOLD
            }
        }
    }
}
