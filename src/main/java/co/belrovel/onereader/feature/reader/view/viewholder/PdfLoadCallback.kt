/*
 * Renders page 0 of a cached PDF file into a white bitmap maxSize high and maxSize × ratio wide;
 * maxSize 1920 and ratio 0.75 give 1440 × 1920. The bitmap is stored as a PagePdfModel at startX 0
 * in slot index of the shared array. Whether rendering succeeds or throws an exception, loader is
 * called afterwards, and a page that fails leaves its slot null.
 */
package co.belrovel.onereader.feature.reader.view.viewholder

import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.core.graphics.createBitmap
import co.belrovel.onereader.data.product.Page
import co.belrovel.onereader.feature.reader.model.PagePdfModel
import java.io.File

/** Renders the PDF's page [maxSize] high, stores it at [index] and counts it; a failed page counts too. */
internal class PdfLoadCallback(
    private val maxSize: Int,
    private val page: Page,
    @Suppress("UNUSED_PARAMETER") holder: PageViewHolder,
    private val models: Array<PagePdfModel?>,
    private val index: Int,
    private val loader: () -> List<PagePdfModel>?,
) : (File) -> Unit {
    override fun invoke(file: File) {
        try {
            // use closes the page, the renderer and the descriptor even when rendering throws.
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    renderer.openPage(0).use { pdfPage ->
                        val bitmap = createBitmap((maxSize * page.ratio).toInt(), maxSize)
                        // What the page does not paint stays white.
                        bitmap.eraseColor(Color.WHITE)
                        pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        models[index] = PagePdfModel(page.number, page.ratio, bitmap.width, bitmap.height, 0, bitmap)
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(PageViewHolder.TAG, "page ${page.number} not rendered", e)
        }
        loader()
    }
}
