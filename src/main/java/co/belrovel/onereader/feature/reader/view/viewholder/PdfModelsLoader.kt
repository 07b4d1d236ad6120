/*
 * Counts finished PDF page loads, whether they succeeded or failed. Only the call whose count
 * equals the page count drops null slots, sets the offsets through the holder and passes the
 * models on; earlier calls return null.
 */
package co.belrovel.onereader.feature.reader.view.viewholder

import co.belrovel.onereader.data.product.Page
import co.belrovel.onereader.feature.reader.model.PagePdfModel

internal class PdfModelsLoader(
    private val models: Array<PagePdfModel?>,
    private val pages: List<Page>,
    private val holder: PageViewHolder,
    private val onPdfModelsLoaded: (List<PagePdfModel>) -> Unit,
) : () -> List<PagePdfModel>? {
    private var loadedCount = 0

    override fun invoke(): List<PagePdfModel>? {
        loadedCount++
        if (loadedCount != pages.size) {
            return null
        }

        val pdfModels = models.filterNotNull()
        holder.layoutPageModels(pdfModels)
        onPdfModelsLoaded(pdfModels)

        return pdfModels
    }
}
