/*
 * Takes the box models loaded for a page strip and shows them on the page view, then starts the
 * box animation, but only while the holder still runs this session.
 */
package co.belrovel.onereader.feature.reader.view.viewholder

import co.belrovel.onereader.feature.zoom.model.BoxModel

internal class BoxModelsCallback(
    private val holder: PageViewHolder,
    private val sessionId: String,
) : (List<BoxModel>) -> Unit {
    override fun invoke(boxModels: List<BoxModel>) {
        onBoxModelsReady(boxModels)
    }

    private fun onBoxModelsReady(boxModels: List<BoxModel>) {
        if (holder.isCurrentSession(sessionId)) {
            holder.binding.pageImage.setBoxModels(boxModels)
            holder.animateBoxes()
        }
    }
}
