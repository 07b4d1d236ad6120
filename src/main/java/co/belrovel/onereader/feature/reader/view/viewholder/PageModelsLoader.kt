/*
 * Counts finished low-resolution page loads, whether they succeeded or failed. Only on the call
 * that reaches the page count does it drop null slots, set the offsets through the holder and pass
 * the models on.
 */
package co.belrovel.onereader.feature.reader.view.viewholder

import co.belrovel.onereader.data.product.Page
import co.belrovel.onereader.feature.reader.model.PageModel

internal class PageModelsLoader(
    private val models: Array<PageModel?>,
    private val pages: List<Page>,
    private val holder: PageViewHolder,
    private val onPageModelsLoaded: (List<PageModel>) -> Unit,
) : () -> List<PageModel>? {
    private var loadedCount = 0

    override fun invoke(): List<PageModel>? {
        loadedCount++
        if (loadedCount != pages.size) {
            return null
        }

        // Failed pages leave null slots, so if 2 of 3 pages load, a list of 2 models is passed on.
        val pageModels = models.filterNotNull()
        holder.layoutPageModels(pageModels)
        onPageModelsLoaded(pageModels)

        return pageModels
    }
}
