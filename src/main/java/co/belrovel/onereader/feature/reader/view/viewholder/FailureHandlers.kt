/*
 * Error callbacks that print the stack trace and then still call the given counting function, so a
 * failed box or PDF load advances the count that function keeps.
 */
package co.belrovel.onereader.feature.reader.view.viewholder

import co.belrovel.onereader.feature.reader.model.PagePdfModel
import co.belrovel.onereader.feature.zoom.model.BoxModel

/** A page that fails still counts, so the other pages are delivered. */
internal class BoxesFailureHandler(
    private val completion: () -> List<BoxModel>,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
        completion()
    }
}

internal class PdfFailureHandler(
    private val loader: () -> List<PagePdfModel>?,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
        loader()
    }
}
