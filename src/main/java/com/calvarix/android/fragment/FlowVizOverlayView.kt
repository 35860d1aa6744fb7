/*
 * Animates a flow field: a grid of u/v pairs given to processAreaForecast is upsampled five times
 * by bilinear interpolation into a VectorCache, and randomly seeded streams drift through it, each
 * leaving a short fading trail. A Choreographer frame callback drives the loop, advancing streams
 * and invalidating at most once per 25 ms. onDraw scales stream coordinates from
 * density-independent data units to pixels. dataWidth and dataHeight come from onSizeChanged, so
 * if processAreaForecast runs while dataWidth is still zero, no streams are created.
 */
package com.calvarix.android.fragment

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.Log
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random

class FlowVizOverlayView(context: Context) : View(context) {
    private var lastFrameTimeNanos = 0L
    private val trailLength = 6
    private val maxAge = 100
    private val speedFactor = 4.0f
    private var dataWidth = 0
    private var dataHeight = 0
    private var streams: MutableList<Stream> = mutableListOf()
    private val paint: Paint
    /**
     * Index 0 is the newest trail segment; with 6 entries the alphas fall linearly from 0.2 to
     * about 0.033, or 51 down to 8 once scaled by 255 in onDraw.
     */
    private val alphas = FloatArray(trailLength) { i -> (trailLength - i).toFloat() / trailLength * 0.2f }
    private val tempPaint: Paint
    private var flowVizData: FlowVizData? = null

    private val targetFps = 40
    private val frameIntervalNanos = 1_000_000_000L / targetFps
    private var frameCallbackActive = false

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // Calculate time since last frame
            val deltaTime = frameTimeNanos - lastFrameTimeNanos
            // Frames arriving sooner than 25 ms after the last update are skipped, so on a 60 Hz
            // display streams advance on about every second frame; lastFrameTimeNanos starts at 0,
            // so the first frame always updates.
            if (deltaTime >= frameIntervalNanos) {
                updateStreams()
                invalidate()
                lastFrameTimeNanos = frameTimeNanos
            }
            // Reposting unconditionally keeps the loop alive until removeFrameCallback is called
            // in stopFrameCallback or onDetachedFromWindow.
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(126, 0, 51, 102)
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }
        tempPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        setLayerType(LAYER_TYPE_HARDWARE, null)
        startFrameCallback()
    }

    private fun startFrameCallback() {
        frameCallbackActive = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    private fun stopFrameCallback() {
        frameCallbackActive = false
        Choreographer.getInstance().removeFrameCallback(frameCallback)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing before posting leaves exactly one pending callback; frameCallbackActive is not
        // cleared on detach, so reattaching restarts the loop unless pause or clear ran.
        if (frameCallbackActive) {
            Choreographer.getInstance().removeFrameCallback(frameCallback)
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }

    override fun onDetachedFromWindow() {
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        super.onDetachedFromWindow()
    }

    data class SizeInfo(
        val width: Int,
        val height: Int
    )

    /**
     * Each point in data holds u at index 0 and v at index 1; vectorCache is filled in after
     * construction.
     */
    data class FlowVizData(
        val data: List<List<List<Double>>>,
        val sizeInfo: SizeInfo,
        var vectorCache: VectorCache? = null,
        val maxSpd: Double
    )

    /**
     * path[0] is the current position and path[1] the previous one; trail lists recent positions
     * newest first.
     */
    private data class Stream(
        var age: Int,
        var path: MutableList<PointF>,
        var trail: List<PointF> = emptyList()
    )

    public data class VectorCache(
        val data: List<List<List<Double>>>
    ) {
        /**
         * Each grid cell spans 5 cache cells, so a 20-column, 10-row grid gives a 100 by 50 cache;
         * data must be non-empty.
         */
        val width: Int = data[0].size * 5
        val height: Int = data.size * 5
        val vectors: Array<Array<PointF?>> = Array(height) { y ->
            Array(width) { x ->
                computeVector(x.toFloat(), y.toFloat(), data)
            }
        }

        // Compute the vector at (x, y) using bilinear interpolation
        private fun computeVector(x: Float, y: Float, data: List<List<List<Double>>>): PointF? {
            val gridX = x / 5
            val gridY = y / 5
            // For x = 12, gridX is 2.4, so ix is 2 and fx is 0.4, blending columns 2 and 3.
            val fx = gridX % 1
            val fy = gridY % 1
            val ix = gridX.toInt()
            val iy = gridY.toInt()

            // Cells in the last grid row or column have no +1 neighbour, so the final five cache
            // rows and columns stay null.
            if (iy < 0 || ix < 0 || iy + 1 >= data.size || ix + 1 >= data[iy].size) {
                return null
            }

            // Get the four neighboring vectors
            val v00 = data[iy][ix]
            val v01 = data[iy + 1][ix]
            val v10 = data[iy][ix + 1]
            val v11 = data[iy + 1][ix + 1]

            // Bilinear interpolation for u and v
            val u = (1 - fx) * (1 - fy) * v00[0] +
                    (1 - fx) * fy * v01[0] +
                    fx * (1 - fy) * v10[0] +
                    fx * fy * v11[0]

            val v = (1 - fx) * (1 - fy) * v00[1] +
                    (1 - fx) * fy * v01[1] +
                    fx * (1 - fy) * v10[1] +
                    fx * fy * v11[1]

            // A zero vector means no flow and is stored as null; v is negated because screen y
            // grows downward.
            return if (u == 0.0 && v == 0.0) null else PointF(u.toFloat(), -v.toFloat())
        }
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (streams.isEmpty()) return
        val scaleX = width.toFloat() / dataWidth
        val scaleY = height.toFloat() / dataHeight
        tempPaint.set(paint)
        val saveCount = canvas.save()
        try {
            canvas.scale(scaleX, scaleY)
            for (stream in streams) {
                for (i in 0 until trailLength) {
                    tempPaint.alpha = (alphas[i] * 255).toInt()
                    // A trail of n points yields n - 1 segments, with segment i joining trail[i]
                    // and trail[i + 1].
                    if (stream.trail.size > i + 1) {
                        canvas.drawLine(stream.trail[i].x, stream.trail[i].y, stream.trail[i + 1].x, stream.trail[i + 1].y, tempPaint)
                    }
                }
            }
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }

    private fun getStream(stream: Stream? = null): Stream {
        val s = stream ?: Stream(0, mutableListOf(), emptyList())
        val rs = flowVizData ?: return Stream(0, mutableListOf(), emptyList())
        // ceil of a value in [0, 1) times 100 gives an age from 0 to 100, staggering when streams
        // expire.
        s.age = kotlin.math.ceil(Random.nextDouble() * maxAge).toInt()
        val rnd = 5
        val maxSpeed = rs.maxSpd
        var attempts = 0
        while (attempts < 5) {
            val x = Random.nextInt(rnd, dataWidth - rnd)
            val y = Random.nextInt(rnd, dataHeight - rnd)
            val point = PointF(x.toFloat(), y.toFloat())
            val vector = getVector(point)
            // Acceptance is certain when the speed is at most half the maximum and falls to 50% at
            // full speed, thinning seeds in fast regions.
            if (vector != null && Random.nextDouble() + 0.5 >= vector.length() / maxSpeed) {
                return Stream(s.age, mutableListOf(point, point), emptyList())
            }
            attempts++
        }
        // After five rejections the passed stream is returned unchanged, so a fresh stream keeps
        // an empty path and updateStreams skips it for good.
        return s
    }

    private fun updateStreams() {
        for (i in streams.indices) {
            var stream = streams[i]
            if (stream.path.isEmpty()) continue
            // Once past maxAge a stream is reseeded; a successful reseed also drops its old trail.
            if (stream.age > maxAge) {
                stream = getStream(stream)
                streams[i] = stream
            }
            stream.age++
            val path = stream.path
            path[1] = path[0]
            val vector = getVector(path[0])
            // A stream that leaves the field, hits zero flow or reaches maxAge stops moving but
            // keeps ageing and keeps its trail until reseeded.
            if (vector == null || stream.age >= maxAge) continue
            // Each update moves a quarter of the vector, so (8, -4) moves the point by (2, -1).
            path[0] = PointF(
                path[0].x + vector.x / speedFactor,
                path[0].y + vector.y / speedFactor
            )
            stream.trail = listOf(path[0]) + stream.trail
            if (stream.trail.size > trailLength) stream.trail = stream.trail.take(trailLength)
            streams[i] = stream
        }
    }

    fun setLayout() {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    fun processAreaForecast(areaForecastList: List<List<List<Double>>>) {
        // The largest magnitude sqrt(u² + v²) over all points, or 0 for empty input.
        val maxSpeed = areaForecastList.maxOfOrNull { row ->
            row.maxOfOrNull { point -> sqrt((point[0].pow(2.0) + point[1].pow(2.0))) } ?: 0.0
        } ?: 0.0
        Log.d("AreaForecast", "Max Speed: $maxSpeed")
        val overlay = FlowVizData(
            data = areaForecastList,
            sizeInfo = SizeInfo(width = dataWidth, height = dataHeight),
            maxSpd = maxSpeed
        )
        val vCache = VectorCache(overlay.data)
        overlay.vectorCache = vCache
        flowVizData = overlay
        val streams = mutableListOf<Stream>()
        // Stream count scales with width, for example 1440 streams for a 360-unit-wide view.
        repeat(dataWidth * 4) { streams.add(getStream()) }
        this.streams = streams
        // Ensure frame callback is running
        startFrameCallback()
    }

    private fun getVector(point: PointF): PointF? {
        val rs = flowVizData ?: return null
        val cache = rs.vectorCache ?: return null
        val x = point.x.toInt()
        val y = point.y.toInt()
        // Stream positions share the cache's units, so truncated coordinates index it directly.
        if (x < 0 || y < 0 || x >= cache.width || y >= cache.height) return null
        return cache.vectors[y][x]
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val density = resources.displayMetrics.density
        // Converts pixels to density-independent units, rounded; 1080 px at density 3 gives 360.
        dataWidth = (w / density + 0.5f).toInt()
        dataHeight = (h / density + 0.5f).toInt()
    }

    private fun onStop() {
        stopFrameCallback()
        // After clear the empty stream list makes onDraw return early, leaving the overlay blank;
        // pause keeps the last frame.
        invalidate()
    }

    fun clear() {
        streams.clear()
        onStop()
    }

    fun pause() {
        onStop()
    }

    fun resume() {
        startFrameCallback()
    }

    /**
     * Returning false lets touches pass through to views underneath.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = false
}
