package co.belrovel.onereader.feature.reader.view.viewholder

import co.belrovel.onereader.data.product.Page
import co.belrovel.onereader.feature.zoom.model.BoxModel

internal class BoxesCompletion(
    private val boxModels: List<BoxModel>,
    private val pages: List<Page>,
    private val onBoxesLoaded: (List<BoxModel>) -> Unit,
) : () -> List<BoxModel> {
    private var loadedCount = 0

    /** Called once per page; the call that brings the count to pages.size emits. */
    override fun invoke(): List<BoxModel> {
        loadedCount++
        if (loadedCount == pages.size) {
            onBoxesLoaded(boxModels)
        }
        return boxModels
    }
}
