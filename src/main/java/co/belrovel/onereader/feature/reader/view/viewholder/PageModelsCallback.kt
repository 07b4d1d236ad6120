/*
 * Shows the finished low-resolution page models: while the holder still runs the same session, it
 * clears the loading state and gives the models to the page view, otherwise they are dropped.
 */
package co.belrovel.onereader.feature.reader.view.viewholder

import co.belrovel.onereader.feature.reader.model.PageModel

internal class PageModelsCallback(
    private val holder: PageViewHolder,
    private val sessionId: String,
) : (List<PageModel>) -> Unit {
    override fun invoke(pageModels: List<PageModel>) {
        onPageModelsReady(pageModels)
    }

    private fun onPageModelsReady(pageModels: List<PageModel>) {
        if (holder.isCurrentSession(sessionId)) {
            holder.setLoading(false)
            holder.binding.pageImage.setPageModels(pageModels)
        }
    }
}
