package com.fenmetro.hmage.cutter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/**
 * 裁图：图片放在给定比例的取景框下，可拖动、缩放、旋转，crop() 取出框内的图
 */
class HmageCutterView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var bitmap: Bitmap? = null
    private var ratio = 1f
    private var rotation = 0
    private val frame = RectF()
    private val imageMatrix = Matrix()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }
    private val framePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2f
    }

    private val moveDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            imageMatrix.postTranslate(-distanceX, -distanceY)
            invalidate()
            return true
        }
    })

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            imageMatrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            invalidate()
            return true
        }
    })

    // "w:h", e.g. "16:9"
    fun setRatio(value: String) {
        val parts = value.split(":")
        ratio = parts[0].toFloat() / parts[1].toFloat()
        layoutFrame()
    }

    // 图片路径；解码时边长缩到 2048 以内
    fun setSrc(path: String) {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        options.inSampleSize = 1
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) options.inSampleSize *= 2
        options.inJustDecodeBounds = false
        bitmap = BitmapFactory.decodeFile(path, options)
        fit()
    }

    // 转到 degrees 度（0、90、180、270），图片重新铺满取景框
    fun rotate(degrees: Int) {
        rotation = degrees
        fit()
    }

    fun reset() {
        rotate(0)
    }

    /**
     * The image inside the frame at the image's own scale, so a frame of ratio 16:9 gives a bitmap of
     * ratio 16:9. Reads only a copy of the matrix, so it may run off the main thread.
     */
    fun crop(): Bitmap? {
        val src = bitmap ?: return null
        if (frame.isEmpty) return null
        val matrix = Matrix(imageMatrix)
        val values = FloatArray(9)
        matrix.getValues(values)
        val scale = Math.hypot(values[Matrix.MSCALE_X].toDouble(), values[Matrix.MSKEW_Y].toDouble()).toFloat()
        matrix.postTranslate(-frame.left, -frame.top)
        matrix.postScale(1 / scale, 1 / scale)
        val out = Bitmap.createBitmap(Math.round(frame.width() / scale), Math.round(frame.height() / scale), Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(src, matrix, paint)
        return out
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutFrame()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        moveDetector.onTouchEvent(event)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap?.let { canvas.drawBitmap(it, imageMatrix, paint) }
        // 取景框外压暗
        val outside = Path()
        outside.fillType = Path.FillType.EVEN_ODD
        outside.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        outside.addRect(frame, Path.Direction.CW)
        canvas.drawPath(outside, dimPaint)
        canvas.drawRect(frame, framePaint)
    }

    // 取景框：九成宽高内最大的该比例矩形，居中
    private fun layoutFrame() {
        if (width == 0 || height == 0) return
        var w = width * 0.9f
        var h = w / ratio
        if (h > height * 0.9f) {
            h = height * 0.9f
            w = h * ratio
        }
        frame.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        fit()
    }

    // 按 rotation 转过图片，缩放到刚好盖住取景框，并居中
    private fun fit() {
        val src = bitmap ?: return
        if (frame.isEmpty) return
        imageMatrix.setRotate(rotation.toFloat(), src.width / 2f, src.height / 2f)
        val bounds = RectF(0f, 0f, src.width.toFloat(), src.height.toFloat())
        imageMatrix.mapRect(bounds)
        val scale = Math.max(frame.width() / bounds.width(), frame.height() / bounds.height())
        imageMatrix.postScale(scale, scale, bounds.centerX(), bounds.centerY())
        imageMatrix.postTranslate(frame.centerX() - bounds.centerX(), frame.centerY() - bounds.centerY())
        invalidate()
    }
}
