/*
 * Clears the holder's loading state and gives the PDF page models to the page view; bind runs it
 * on the UI thread.
 */
package co.belrovel.onereader.feature.reader.view.viewholder

import co.belrovel.onereader.feature.reader.model.PagePdfModel

internal class PdfModelsUpdater(
    private val holder: PageViewHolder,
    private val pdfModels: List<PagePdfModel>,
) : () -> Unit {
    override fun invoke() {
        showPdfModels()
    }

    private fun showPdfModels() {
        holder.setLoading(false)
        holder.binding.pageImage.setPdfPageModels(pdfModels)
    }
}
