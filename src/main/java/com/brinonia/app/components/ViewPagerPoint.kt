/*
 * Draws a row of evenly spaced indicator dots and a moving dot, joined to the current dot by a
 * filled band that stretches, then vanishes as the moving dot slides away. The host passes a
 * scroll offset to setTranslateX, which moves the moving dot and invalidates the view. onDraw then
 * draws the dots, rebuilds the band from the current and moving dot positions, and may step
 * currentIndex. Dots are laid out only in onMeasure, so count and radius setters take effect on
 * the next measure pass.
 */
package com.brinonia.app.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import com.brinonia.app.models.PointOffset

class ViewPagerPoint : View {

    private var screenWidth: Int = 0
    private var viewWidth: Int = 0
    private var currentX: Float = 0.toFloat()
    private var currentY: Float = 0.toFloat()
    private var selectedX = 0f
    private var selectedY = 0f
    private var distance: Double = 0.toDouble()
    /**
     * Screen pixels per item width, so a scroll of one full screen moves the moving dot by one
     * item.
     */
    private var pixelScale: Float = 0.toFloat()
    private var itemWidth: Int = 0
    /**
     * Half an item width: the first dot's centre x, and also the base of the distance thresholds
     * in updateSelection.
     */
    private var startX: Int = 0
    private lateinit var paint: Paint
    private lateinit var path: Path
    private lateinit var dots: ArrayList<IndicatorDot>
    private lateinit var leftCorner: PointOffset
    private lateinit var rightCorner: PointOffset
    private lateinit var topEndCorner: PointOffset
    private lateinit var bottomEndCorner: PointOffset
    private lateinit var midPoint: PointOffset
    private lateinit var selectedOffset: PointOffset
    private lateinit var selectedDot: IndicatorDot

    private var currentIndex: Int = 0
    private var selectColor = Color.parseColor("#ffffff")
    private var normalColor = Color.parseColor("#ffffff")
    private var count: Int = 4
    private var circleRadius: Int = 10
    private var centerY: Int = 30
    /**
     * Half-width of the distance gap around startX in which no band is drawn and currentIndex is
     * not changed.
     */
    private var offset: Int = 10

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        initialize(context)
    }

    /**
     * dots starts empty, so onDraw draws nothing until onMeasure has laid the dots out.
     */
    private fun initialize(context: Context) {
        initPaint()
        initPoints()
        readScreenWidth()
        path = Path()
        dots = java.util.ArrayList()
        selectedDot = IndicatorDot()
        selectedOffset = PointOffset()
    }

    /**
     * Picks a shape from the distance between the current dot and the moving dot. With radius 10,
     * startX 50 and offset 10, a distance up to 20 gives a straight band and above 20 but below 40
     * a curved band. From 40 up to 60 nothing is drawn, and at 60 or more currentIndex steps
     * towards the moving dot while the path stays empty.
     */
    private fun updateSelection() {
        currentX = dots[currentIndex].point?.x ?: 0f
        currentY = dots[currentIndex].point?.y ?: 0f
        selectedX = selectedDot.point?.x ?: 0f
        selectedY = selectedDot.point?.y ?: 0f
        // Must run before either path builder, because they read the corner fields set here.
        computeCorners(currentX, currentY, selectedX, selectedY)
        distance = Math.abs(Math.sqrt((Math.pow((currentX - selectedX).toDouble(), 2.0) + Math.pow((currentY - selectedY).toDouble(), 2.0))))
        path.reset()

        if (distance <= circleRadius * 2) {
            buildLinearPath()
        } else if (distance > circleRadius * 2 && distance < startX - offset) {
            buildCurvedPath()
        } else if (!(distance > startX - offset && distance < startX + offset)
                && distance >= startX + offset) {
            // The moving dot has gone far enough: step the current index towards it
            if (currentIndex <= dots.size - 1) {
                if (currentX > selectedX) {
                    currentIndex -= 1
                } else {
                    currentIndex += 1
                }
            }
        }
    }

    /**
     * With both dots on one row the corners sit above and below each centre, so this is a
     * rectangle two radii tall joining them.
     */
    private fun buildLinearPath() {
        path.moveTo(leftCorner.x, leftCorner.y)
        path.lineTo(topEndCorner.x, topEndCorner.y)
        path.lineTo(bottomEndCorner.x, bottomEndCorner.y)
        path.lineTo(rightCorner.x, rightCorner.y)
        path.close()
    }

    /**
     * screenWidth is used only to derive pixelScale.
     */
    private fun readScreenWidth() {
        (context.getSystemService(Context.WINDOW_SERVICE)
                as WindowManager).defaultDisplay.let {
            val displayMetrics = DisplayMetrics()
            it.getMetrics(displayMetrics)
            screenWidth = displayMetrics.widthPixels
        }
    }

    /**
     * Splits viewWidth into count equal slots with a dot centred in each: viewWidth 400 and count
     * 4 give itemWidth 100, startX 50 and dots at 50, 150, 250 and 350.
     */
    private fun layoutDots() {
        count.takeIf { it > 0 }?.let {
            itemWidth = viewWidth / count
            // For example, a screenWidth of 1080 and an itemWidth of 100 give 10.8.
            pixelScale = screenWidth / itemWidth.toFloat()
            startX = itemWidth / 2
            dots.clear()

            (0 until count).forEach { i ->
                val dot = IndicatorDot()
                val pointOffset = PointOffset()
                pointOffset.apply {
                    x = (startX + itemWidth * i).toFloat()
                    y = centerY.toFloat()
                    radius = circleRadius.toFloat()
                }
                dot.point = pointOffset
                dots.add(dot)
            }

            // Every measure pass resets the moving dot here, dropping any translation set earlier.
            selectedOffset.apply {
                // Starts one radius right of the current dot, so the first distance equals
                // circleRadius and a straight band is drawn.
                x = (startX + itemWidth * currentIndex + circleRadius).toFloat()
                y = centerY.toFloat()
                radius = circleRadius.toFloat()
            }
            // The same object is shared, so setTranslateX edits this position in place.
            selectedDot.point = selectedOffset
        }
    }

    private fun initPoints() {
        leftCorner = PointOffset()
        rightCorner = PointOffset()
        topEndCorner = PointOffset()
        bottomEndCorner = PointOffset()
        midPoint = PointOffset()
    }

    private fun initPaint() {
        paint = Paint().apply {
            isAntiAlias = true
            color = selectColor
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = 2f
        }
    }

    /**
     * The band is rebuilt after the dots are drawn, so a currentIndex change made by
     * updateSelection is highlighted only on the next draw.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        dots.takeIf { it.size > 0 }?.let {
            (0 until dots.size).forEach { i ->
                if (currentIndex == i) {
                    dots[i].draw(canvas, selectColor)
                } else {
                    dots[i].draw(canvas, normalColor)
                }
            }

            selectedDot.draw(canvas, selectColor)
            updateSelection()
            canvas.drawPath(path, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = measuredWidth
        layoutDots()

        // Height is fixed at twice centerY, which puts the dots on the vertical middle.
        setMeasuredDimension(widthMeasureSpec, centerY * 2)
    }

    fun setCircleRadius(circleRadius: Int) {
        this.circleRadius = circleRadius
        // centerY follows the radius, making the view four radii tall once it is measured again.
        centerY = circleRadius * 2
    }

    fun setCount(count: Int) {
        this.count = count
    }

    fun setNormalColor(normalColor: Int) {
        this.normalColor = normalColor
    }

    fun setOffSet(offset: Int) {
        this.offset = offset
    }

    fun setSelectColor(selectColor: Int) {
        this.selectColor = selectColor
        // paint already exists, so the band colour changes at once, while the dots take their
        // colour on each draw.
        paint.color = selectColor
    }

    /**
     * Maps a scroll offset in screen pixels to the moving dot's x: with pixelScale 10.8, startX 50
     * and radius 10, translateX 1080 gives 100 + 50 + 10 = 160, one item past its rest position of
     * 60.
     */
    fun setTranslateX(translateX: Int) {
        selectedDot.point?.apply {
            x = translateX / pixelScale + startX + circleRadius
        }
        invalidate()
    }

    /**
     * Finds where the line through each centre, perpendicular to the centre-to-centre line, meets
     * that circle. With both dots on one row, y2 - y1 is 0, so the float ratio is ±Infinity, atan
     * gives ±π/2, sin is ±1 and cos is near 0. The corners therefore land straight above and below
     * each centre.
     */
    private fun computeCorners(x1: Float, y1: Float, x2: Float, y2: Float) {
        val rad = Math.atan(((x2 - x1) / (y2 - y1)).toDouble())
        val sinVal = Math.sin(rad)
        val cosVal = Math.cos(rad)

        leftCorner.apply {
            y = (y1 + circleRadius * sinVal).toFloat()
            x = (x1 - circleRadius * cosVal).toFloat()
        }
        rightCorner.apply {
            x = (x1 + circleRadius * cosVal).toFloat()
            y = (y1 - circleRadius * sinVal).toFloat()
        }
        topEndCorner.apply {
            x = (x2 - circleRadius * cosVal).toFloat()
            y = (y2 + circleRadius * sinVal).toFloat()
        }
        bottomEndCorner.apply {
            x = (x2 + circleRadius * cosVal).toFloat()
            y = (y2 - circleRadius * sinVal).toFloat()
        }
        // Control point for the curved edges: on a single row it lies on the centre line, so both
        // edges bow inward and the band narrows in the middle.
        midPoint.apply {
            x = (x1 + x2) / 2
            y = (y1 + y2) / 2
        }
    }

    /**
     * The outline of buildLinearPath, with the long edges replaced by quadratic curves through
     * midPoint.
     */
    private fun buildCurvedPath() {
        path.apply {
            moveTo(leftCorner.x, leftCorner.y)
            quadTo(midPoint.x, midPoint.y, topEndCorner.x, topEndCorner.y)
            lineTo(bottomEndCorner.x, bottomEndCorner.y)
            quadTo(midPoint.x, midPoint.y, rightCorner.x, rightCorner.y)
            lineTo(leftCorner.x, leftCorner.y)
        }
    }

}
