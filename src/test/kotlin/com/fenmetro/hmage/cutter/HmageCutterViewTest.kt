/*
 * Checks the size of HmageCutterView.crop output. The view loads a 400 by 200 PNG and is laid out
 * at 1000 by 1000 pixels. The bitmap's width and height are then compared with the frame ratio.
 */
package com.fenmetro.hmage.cutter

import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class HmageCutterViewTest {
    private fun cutter(ratio: String): HmageCutterView {
        val file = File.createTempFile("cut", ".png")
        ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", file)
        val view = HmageCutterView(RuntimeEnvironment.getApplication())
        view.setRatio(ratio)
        view.setSrc(file.path)
        val side = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY)
        view.measure(side, side)
        view.layout(0, 0, 1000, 1000)
        return view
    }

    private fun size(view: HmageCutterView) = view.crop()!!.let { it.width to it.height }

    @Test
    fun cutsTheFramedPartAndRotatesAndResets() {
        val view = cutter("2:1")
        // A 2:1 frame on a 2:1 image keeps the whole image: 400 by 200.
        assertEquals(400 to 200, size(view))
        view.rotate(90)
        // After a 90 degree turn the image is 200 wide and 400 tall, so the largest 2:1 part is
        // 200 by 100. reset() restores the full 400 by 200.
        assertEquals(200 to 100, size(view))
        view.reset()
        assertEquals(400 to 200, size(view))
    }

    @Test
    fun cutKeepsTheFrameRatio() {
        val (w, h) = size(cutter("3:4"))
        // With a 3:4 frame, width over height must come out at 0.75 within 0.01.
        assertEquals(0.75, w.toDouble() / h, 0.01)
    }
}
