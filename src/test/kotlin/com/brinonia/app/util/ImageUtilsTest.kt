/*
 * Checks that the styled URL helpers strip the _thumb and _std markers from file names. Each
 * non-GIF URL gets the x-oss-process style query with the given name. GIFs, matched in any letter
 * case, keep a plain URL.
 */
package com.brinonia.app.util

import org.junit.Assert.assertEquals
import org.junit.Test

class ImageUtilsTest {
    @Test
    fun styledUrlsDropMarkersAndStyleAllButGifs() {
        val urls = arrayListOf("http://i/a_thumb.jpg", "http://i/b_std.GIF", "http://i/c_std_thumb.png")
        assertEquals(
            listOf("http://i/a.jpg?x-oss-process=style/w600", "http://i/b.GIF", "http://i/c.png?x-oss-process=style/w600"),
            ImageUtils.toStyledUrls(urls, "w600")
        )
        assertEquals("http://i/d.gif", ImageUtils.toStyledUrl("http://i/d_thumb.gif", "w600"))
    }
}
