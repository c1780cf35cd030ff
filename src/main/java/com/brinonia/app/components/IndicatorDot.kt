/*
 * Draws one filled, anti-aliased circle at the position and radius held in point, in a colour
 * chosen on each call; while point is null nothing is drawn.
 */
package com.brinonia.app.components

import android.graphics.Canvas
import android.graphics.Paint
import com.brinonia.app.models.PointOffset

class IndicatorDot {
    private lateinit var paint: Paint
    var point: PointOffset? = null

    init {
        initPaint()
    }

    private fun initPaint() {
        paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = 2F
        }
    }

    fun draw(canvas: Canvas, color: Int) {
        point?.let {
            paint.color = color
            canvas.drawCircle(it.x, it.y, it.radius, paint)
        }
    }
}
