/*
 * Shows a row of pages side by side in a zoomable view and fills it in stages. Each bind starts a
 * new session id and draws a flat-color placeholder as wide as the pages. It then starts three
 * separate loads through the assets repository: low-resolution bitmaps, PDF page models and boxes.
 * The small callback and loader classes take each page's result, fill shared arrays and count
 * completions until every page has reported. Every stage checks the session id before it touches
 * the view, so results from an earlier bind of this recycled holder are ignored.
 */
package co.belrovel.onereader.feature.reader.view.viewholder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Size
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.recyclerview.widget.RecyclerView
import co.belrovel.onereader.OneReader
import co.belrovel.onereader.R
import co.belrovel.onereader.data.product.Box
import co.belrovel.onereader.data.product.Page
import co.belrovel.onereader.databinding.PageViewHolderBinding
import co.belrovel.onereader.feature.reader.model.IPageModel
import co.belrovel.onereader.feature.reader.model.PageModel
import co.belrovel.onereader.feature.reader.model.PagePdfModel
import co.belrovel.onereader.feature.reader.view.PagesView
import co.belrovel.onereader.feature.zoom.model.BoxModel
import co.belrovel.onereader.repository.AssetsRepository
import co.belrovel.onereader.repository.UICancellableTask
import co.belrovel.onereader.utils.runOnBGThread
import co.belrovel.onereader.utils.runOnUiThread
import java.util.UUID

open class PageViewHolder(
    view: View,
    private val onViewClickListener: () -> Unit,
    private val onEnrichmentClicked: (Box) -> Unit,
    private val shouldEnableLongPress: Boolean,
    private val assetsRepository: AssetsRepository,
) : RecyclerView.ViewHolder(view) {
    companion object {
        /**
         * Lower limit for the low-resolution page height, so a view that is still 0 by 0 gives
         * images 500 pixels tall.
         */
        const val LD_DEFAULT_HEIGHT_PX = 500
        val TAG = PageViewHolder::class.java.simpleName

        /**
         * Loads PDF models for a screen, waiting for view layout if necessary.
         *
         * If the screen size is already known in [OneReader], PDF models are loaded immediately
         * using those dimensions. Otherwise, the function posts to the view so that
         * pageImage has its width/height, then loads PDF models on a background thread.
         *
         * @param holder the PageViewHolder instance calling the function
         * @param pages the list of pages to load
         * @param sessionId the current session ID
         * @param pageImage the PagesView used to read width/height if screen size is unknown
         * @param onHdFinished callback invoked with loaded PDF models
         */
        private fun loadPdfModelsForScreen(
            holder: PageViewHolder,
            pages: List<Page>,
            sessionId: String,
            pageImage: PagesView,
            onHdFinished: (List<PagePdfModel>) -> Unit,
        ) {
            val screenSize = OneReader.screenSize
            if (screenSize != null) {
                // This branch starts the loads on the calling thread, not on a background thread.
                holder.loadPdfModels(pages, sessionId, screenSize, onHdFinished)
                return
            }

            // The width and height are read only inside the posted action, and the load then moves
            // to a background thread.
            pageImage.post {
                runOnBGThread {
                    holder.loadPdfModels(
                        pages,
                        sessionId,
                        Size(pageImage.width, pageImage.height),
                        onHdFinished,
                    )
                }
            }
        }

        /**
         * Loads box models on a background thread and hands them to [BoxModelsCallback].
         *
         * @param holder the PageViewHolder instance calling the function
         * @param pages the list of pages to load
         * @param sessionId the current session ID
         */
        private fun loadBoxesInBackground(
            holder: PageViewHolder,
            pages: List<Page>,
            sessionId: String,
        ) {
            runOnBGThread {
                holder.loadBoxes(pages, sessionId, BoxModelsCallback(holder, sessionId))
            }
        }
    }

    // Internal, as the callback classes in this package read it.
    internal val binding = PageViewHolderBinding.bind(view)
    /**
     * Holds the id of the latest bind. Every loader and callback keeps the id it started with and
     * compares it here, so work from an earlier bind is ignored.
     */
    private var currentSessionId: String = ""
    /**
     * The placeholder bitmap drawn by the latest bind.
     */
    private var bitmap: Bitmap? = null

    /**
     * Runs once per holder, so these settings stay in place across rebinds.
     */
    init {
        with(binding.pageImage) {
            transitionName = "oneReaderImageTransition"
            maxZoom = 5f
            setOnViewClickListener(onViewClickListener)
            setOnEnrichmentClicked(onEnrichmentClicked)
            setShouldEnableLongPress(shouldEnableLongPress)
            setAssetsRepository(assetsRepository)
        }
    }

    fun setLoading(loading: Boolean) {
        // Goes through the UI thread because background callbacks, such as PageModelsCallback,
        // call it.
        runOnUiThread(SetLoadingTask(loading, this))
    }

    /**
     * Puts pages side by side: each startX is the sum of the widths before it, so widths 300, 400
     * and 250 give offsets 0, 300 and 700.
     */
    fun layoutPageModels(pageModels: List<IPageModel>) {
        var currentStartX = 0
        pageModels.forEach { page ->
            page.startX = currentStartX
            currentStartX += page.width
        }
    }

    fun isCurrentSession(sessionId: String): Boolean = currentSessionId == sessionId

    fun loadBoxes(
        pages: List<Page>,
        sessionId: String,
        onBoxesLoaded: (List<BoxModel>) -> Unit,
    ) {
        // One list is shared by every page's BoxesLoadCallback; the completion gets the same list
        // and the page list.
        val boxes = arrayListOf<BoxModel>()
        val completion = BoxesCompletion(boxes, pages, onBoxesLoaded)

        pages.forEach {
            // This return leaves the whole function, so no later pages are requested once a newer
            // bind has replaced the session.
            if (!isCurrentSession(sessionId)) return

            assetsRepository.getBoxes(
                it.number,
                onSuccess = BoxesLoadCallback(completion, this, boxes),
                onFailure = BoxesFailureHandler(completion),
            )
        }
    }

    fun loadPdfModels(
        pages: List<Page>,
        sessionId: String,
        size: Size,
        onHdFinished: (List<PagePdfModel>) -> Unit,
    ) {
        // Slots are indexed by page position, so the models stay in page order.
        val list = arrayOfNulls<PagePdfModel>(pages.size)
        // The PDF pages are loaded against the longer side, so a 1080 by 2340 size gives 2340.
        val maxSize = maxOf(size.width, size.height)
        val loader = PdfModelsLoader(list, pages, this, onHdFinished)

        pages.forEachIndexed { index, page ->
            if (!isCurrentSession(sessionId)) return

            assetsRepository.loadInCachePDF(
                page.number,
                onSuccess = PdfLoadCallback(maxSize, page, this, list, index, loader),
                onFailure = PdfFailureHandler(loader),
            )
        }
    }

    fun loadLdModels(
        pages: List<Page>,
        sessionId: String,
        onLdFinished: (List<PageModel>) -> Unit,
    ) {
        val list: Array<PageModel?> = arrayOfNulls(pages.size)
        // The shorter side of the view, but at least LD_DEFAULT_HEIGHT_PX: a 1080 by 1920 view
        // gives 1080, and a 0 by 0 view gives 500.
        val size =
            maxOf(
                LD_DEFAULT_HEIGHT_PX,
                minOf(binding.pageImage.width, binding.pageImage.height),
            )
        val loader = PageModelsLoader(list, pages, this, onLdFinished)

        pages.forEachIndexed { index, page ->
            if (!isCurrentSession(sessionId)) return

            // The width follows the page ratio, so a size of 1080 with a ratio of 0.75 asks for
            // 810 by 1080.
            assetsRepository.getResourceLD(
                itemView.context,
                page.number,
                Size((size * page.ratio).toInt(), size),
                UICancellableTask(LdBitmapListener(list, index, page, loader)),
            )
        }
    }

    fun generateSessionId(): String = UUID.randomUUID().toString()

    private fun createPlaceholderBitmap(
        pages: List<Page>,
        sessionId: String,
    ) {
        // Uses the same height rule as loadLdModels, so the placeholder matches the strip of
        // low-resolution pages.
        val size =
            maxOf(
                LD_DEFAULT_HEIGHT_PX,
                minOf(binding.pageImage.width, binding.pageImage.height),
            )
        var totalWidth = 0
        pages.forEach {
            // If the session changes during the loop, this returns before any bitmap is made or
            // shown.
            if (!isCurrentSession(sessionId)) return

            totalWidth += (size * it.ratio).toInt()
        }
        // Pages with ratios 0.75 and 0.5 at a height of 1080 give a width of 810 + 540 = 1350.
        val bitmap = createBitmap(totalWidth, size)
        Canvas(bitmap).apply {
            drawColor(ContextCompat.getColor(itemView.context, R.color.or_page_view_holder_color))
        }
        this.bitmap = bitmap
        this.displayBitmap(bitmap)
    }

    fun animateBoxes() {
        runOnUiThread {
            binding.pageImage.startBoxBlinkAnimation()
        }
    }

    fun bind(pages: List<Page>) {
        // The new id is stored before any load starts, so every later check, here and in the
        // callbacks, treats earlier sessions as stale.
        val sessionId = generateSessionId()
        currentSessionId = sessionId

        // Loading is cleared when either the low-resolution or the PDF result arrives for this
        // session.
        this.setLoading(true)
        binding.pageImage.apply {
            release()
            resetZoom()
        }

        this.createPlaceholderBitmap(pages, sessionId)
        // The low-resolution, PDF and box loads are started separately, and each carries this
        // sessionId.
        runOnBGThread {
            loadLdModels(pages, sessionId, PageModelsCallback(this@PageViewHolder, sessionId))
        }

        // HD (PDF) models are shown on the UI thread, only for the current session
        val onHdFinished = { models: List<PagePdfModel> ->
            if (isCurrentSession(sessionId)) {
                runOnUiThread {
                    PdfModelsUpdater(this@PageViewHolder, models).invoke()
                }
            }
        }

        loadPdfModelsForScreen(
            this@PageViewHolder,
            pages,
            sessionId,
            binding.pageImage,
            onHdFinished,
        )

        // Box loading is posted to the view
        binding.pageImage.post {
            // loadBoxesInBackground moves the box requests off the UI thread.
            loadBoxesInBackground(this@PageViewHolder, pages, sessionId)
        }
    }

    fun displayBitmap(bitmap: Bitmap?) {
        // A null bitmap leaves the current image in place.
        bitmap?.let { bmp ->
            binding.pageImage.setImageBitmap(bmp)
        }
    }

    fun onPageAppeared() {
    }

    fun onPageDisappeared() {
        // Animates the zoom back to its reset state when the page leaves the screen.
        binding.pageImage.resetZoomAnimated()
    }
}
