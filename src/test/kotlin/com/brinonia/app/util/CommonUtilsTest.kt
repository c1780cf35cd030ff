/*
 * Pins the output of CommonUtils' number and time formatters with worked cases. formatDecimal
 * keeps at most four decimals without rounding up, so 1.23456 gives 1.2345, and it drops trailing
 * zeros, so 100.0 gives 100. formatRelativeTime moves from "just now" to minutes and hours ago,
 * then to a full date for old times.
 */
package com.brinonia.app.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {
    @Test
    fun formatsNumbers() {
        assertEquals("1.2345", CommonUtils.formatDecimal(1.23456))
        assertEquals("2.5", CommonUtils.formatDecimal(2.50001))
        assertEquals("100", CommonUtils.formatDecimal(100.0))
        // Leading zeros are dropped and one is added, so "007" gives "8"; a negative value such as
        // "-3" comes back unchanged.
        assertEquals("8", CommonUtils.addNumericOffset("007"))
        assertEquals("-3", CommonUtils.addNumericOffset("-3"))
    }

    @Test
    fun formatsTimes() {
        val now = System.currentTimeMillis()
        // A date in the default time zone, old enough to fall outside every relative wording.
        val old = SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2001-02-03 04:05")!!.time
        assertEquals("刚刚", CommonUtils.formatRelativeTime(now - 30_000))
        assertEquals("5分钟前", CommonUtils.formatRelativeTime(now - 5 * 60_000))
        assertEquals("3小时前", CommonUtils.formatRelativeTime(now - 3 * 3_600_000))
        assertEquals("2001-02-03 04:05", CommonUtils.formatRelativeTime(old))
        assertEquals("2001/02/03 04:05", CommonUtils.formatDateTime(old))
        // A time from today shows only hours and minutes, while an old one shows the full date
        // with slashes.
        assertEquals(SimpleDateFormat("HH:mm").format(Date(now)), CommonUtils.formatDateTime(now))
        assertEquals("今天", CommonUtils.formatRelativeDay(now))
    }
}
