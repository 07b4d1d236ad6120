/*
 * Draws one strip and turns touches into zoom, pan, box taps and view taps. The three list setters
 * may be called from any thread; each applies its list on the main thread and redraws. onDraw and
 * the tap test both use placePages, which fits the page models into the view, and boxRect, which
 * places a box inside its page, so hits line up with what is drawn. Zoom and pan reach the canvas
 * as a translate and then a scale, and every pan change goes through panTo's clamp.
 */
package co.belrovel.onereader.feature.reader.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import co.belrovel.onereader.data.product.Box
import co.belrovel.onereader.feature.reader.model.PageModel
import co.belrovel.onereader.feature.reader.model.PagePdfModel
import co.belrovel.onereader.feature.zoom.model.BoxModel
import co.belrovel.onereader.repository.AssetsRepository
import co.belrovel.onereader.utils.runOnUiThread

/**
 * A strip: the placeholder until page models come, then the pages at their startX, fitted, a PDF
 * page over its LD page, and the boxes. Pinch zoom up to [maxZoom]. Setters may run off the UI thread.
 */
class PagesView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    var maxZoom = 3f
    var zoom = 1f
        private set
    /**
     * A content point x is drawn at panX + x × zoom.
     */
    private var panX = 0f
    private var panY = 0f
    var pageModels: List<PageModel> = emptyList()
        private set
    var pdfPageModels: List<PagePdfModel> = emptyList()
        private set
    var boxModels: List<BoxModel> = emptyList()
        private set
    private var onViewClickListener: () -> Unit = {}
    private var onEnrichmentClicked: (Box) -> Unit = {}
    private var assetsRepository: AssetsRepository? = null
    private var boxAlpha = 255
    private var blinkAnimator: ValueAnimator? = null
    private var zoomAnimator: ValueAnimator? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val boxPaint = Paint()

    private val scaleDetector =
        ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // The step is derived from the clamped zoom, so the pan below matches the step
                    // actually taken: zoom 2.8, maxZoom 3 and scaleFactor 1.2 give 3 / 2.8 ≈ 1.07.
                    val factor = (zoom * detector.scaleFactor).coerceIn(1f, maxZoom) / zoom
                    zoom *= factor
                    // The content under the focus stays in place.
                    panTo(detector.focusX - (detector.focusX - panX) * factor, detector.focusY - (detector.focusY - panY) * factor)
                    return true
                }
            },
        )

    private val gestureDetector =
        GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent) = true

                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    val pages = placePages()
                    // The tap is taken back through pan and zoom: zoom 2, panX −100 and x 300 give
                    // 200. Where boxes overlap, lastOrNull picks the box drawn last.
                    val box = boxModels.lastOrNull { boxRect(it, pages)?.contains((e.x - panX) / zoom, (e.y - panY) / zoom) == true }
                    if (box != null) onEnrichmentClicked(box.box) else onViewClickListener()
                    return true
                }

                override fun onLongPress(e: MotionEvent) = startBoxBlinkAnimation()

                override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                    // At zoom 1 the pan range is zero, so the parent list can take the scroll.
                    if (zoom > 1f) panTo(panX - distanceX, panY - distanceY)
                    return zoom > 1f
                }
            },
        )

    fun setOnViewClickListener(listener: () -> Unit) {
        onViewClickListener = listener
    }

    fun setOnEnrichmentClicked(listener: (Box) -> Unit) {
        onEnrichmentClicked = listener
    }

    fun setShouldEnableLongPress(enabled: Boolean) = gestureDetector.setIsLongpressEnabled(enabled)

    fun setAssetsRepository(repository: AssetsRepository) {
        assetsRepository = repository
    }

    fun setPageModels(models: List<PageModel>) = onUiThread { pageModels = models }

    fun setPdfPageModels(models: List<PagePdfModel>) = onUiThread { pdfPageModels = models }

    fun setBoxModels(models: List<BoxModel>) = onUiThread { boxModels = models }

    fun release() {
        blinkAnimator?.cancel()
        pageModels = emptyList()
        pdfPageModels = emptyList()
        boxModels = emptyList()
        boxAlpha = 255
        setImageDrawable(null)
    }

    /** The boxes blink three times and stay shown. */
    fun startBoxBlinkAnimation() {
        // Alpha goes from 255 to 0 and back in 200 ms legs; five REVERSE repeats make six legs,
        // ending at 255.
        blinkAnimator?.cancel()
        blinkAnimator = ValueAnimator.ofInt(255, 0).animate(200) { boxAlpha = it as Int }
        blinkAnimator!!.repeatCount = 5
        blinkAnimator!!.repeatMode = ValueAnimator.REVERSE
        blinkAnimator!!.start()
    }

    fun resetZoom() {
        // Cancelled so that a running animated reset cannot overwrite this.
        zoomAnimator?.cancel()
        zoom = 1f
        panTo(0f, 0f)
    }

    fun resetZoomAnimated() {
        // Each frame uses these start values. With t running from 1 to 0, zoom is 1 + (fromZoom −
        // 1) × t and pan is from × t, so zoom 3 at t 0.5 gives 2.
        val (fromZoom, fromX, fromY) = Triple(zoom, panX, panY)
        zoomAnimator?.cancel()
        zoomAnimator =
            ValueAnimator.ofFloat(1f, 0f).animate(300) {
                zoom = 1f + (fromZoom - 1f) * it as Float
                panTo(fromX * it, fromY * it)
            }
        zoomAnimator!!.start()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The gesture detector is skipped during a pinch, so the fingers are not also read as a
        // scroll, tap or long press.
        scaleDetector.onTouchEvent(event)
        if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
        // While zoomed or pinched, the strip keeps the gesture from the list that holds it.
        parent?.requestDisallowInterceptTouchEvent(zoom > 1f || event.pointerCount > 1)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val pages = placePages()
        canvas.save()
        canvas.translate(panX, panY)
        canvas.scale(zoom, zoom)
        // Until a page is placed, the ImageView's drawable serves as the placeholder.
        if (pages.isEmpty()) super.onDraw(canvas)
        pages.values.forEach { (bitmap, rect) -> canvas.drawBitmap(bitmap, null, rect, paint) }
        boxModels.forEach { model ->
            val rect = boxRect(model, pages) ?: return@forEach
            boxPaint.color = model.color
            // The colour's own alpha is scaled by boxAlpha, so a boxAlpha of 0 hides the box.
            boxPaint.alpha = Color.alpha(model.color) * boxAlpha / 255
            canvas.drawRect(rect, boxPaint)
        }
        canvas.restore()
    }

    private fun ValueAnimator.animate(millis: Long, update: (Any) -> Unit) =
        apply {
            duration = millis
            addUpdateListener {
                update(it.animatedValue)
                invalidate()
            }
        }

    /**
     * On the main thread the change applies before the setter returns; on any other thread it is
     * posted.
     */
    private fun onUiThread(update: () -> Unit) {
        val apply = {
            update()
            invalidate()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) apply() else runOnUiThread(apply)
    }

    private fun panTo(x: Float, y: Float) {
        // Keeps the zoomed content covering the view: a width of 1000 at zoom 2 allows panX from
        // −1000 to 0, and at zoom 1 only 0 is allowed.
        panX = x.coerceIn(width * (1 - zoom), 0f)
        panY = y.coerceIn(height * (1 - zoom), 0f)
        invalidate()
    }

    /** Each page's bitmap and its place in the unzoomed view; a PDF page replaces its LD page. */
    private fun placePages(): Map<Int, Pair<Bitmap, RectF>> {
        val pages = LinkedHashMap<Int, Pair<Bitmap, RectF>>()
        // Each list is fitted on its own and centred. Two 375×500 pages at startX 0 and 375 in a
        // 1080×1920 view give content of 750×500, scale min(1.44, 3.84) = 1.44, left 0 and top
        // 600.
        for (strip in listOf(pageModels, pdfPageModels)) {
            val contentWidth = strip.maxOfOrNull { it.startX + it.width } ?: 0
            val contentHeight = strip.maxOfOrNull { it.height } ?: 0
            val scale = minOf(width / contentWidth.toFloat(), height / contentHeight.toFloat())
            val left = (width - contentWidth * scale) / 2
            val top = (height - contentHeight * scale) / 2
            for (page in strip) {
                // The pages of one list share its top.
                pages[page.number] = page.bitmap to RectF(left + page.startX * scale, top, left + (page.startX + page.width) * scale, top + page.height * scale)
            }
        }
        return pages
    }

    private fun boxRect(model: BoxModel, pages: Map<Int, Pair<Bitmap, RectF>>): RectF? {
        // Null when the box's page is not placed, so the box is neither drawn nor hit.
        val page = pages[model.pageNumber]?.second ?: return null
        val box = model.rectF
        return RectF(page.left + box.left * page.width(), page.top + box.top * page.height(), page.left + box.right * page.width(), page.top + box.bottom * page.height())
    }
}
