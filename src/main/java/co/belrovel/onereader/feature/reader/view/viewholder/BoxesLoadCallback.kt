/*
 * Turns the boxes fetched for one page into box models in the box color and appends them to a list
 * that every page's callback shares, then calls the shared completion.
 */
package co.belrovel.onereader.feature.reader.view.viewholder

import androidx.core.content.ContextCompat
import co.belrovel.onereader.R
import co.belrovel.onereader.data.product.Box
import co.belrovel.onereader.feature.zoom.model.BoxModel
import co.belrovel.onereader.utils.toRectF

internal class BoxesLoadCallback(
    private val completion: () -> List<BoxModel>,
    private val holder: PageViewHolder,
    private val boxModels: ArrayList<BoxModel>,
) : (List<Box>, Int) -> Unit {
    override fun invoke(
        boxes: List<Box>,
        pageNumber: Int,
    ) {
        addBoxes(boxes, pageNumber)
    }

    private fun addBoxes(
        boxes: List<Box>,
        pageNumber: Int,
    ) {
        val models =
            boxes.map { box ->
                BoxModel(
                    box,
                    box.toRectF(),
                    pageNumber,
                    ContextCompat.getColor(holder.itemView.context, R.color.or_box_color),
                )
            }

        // Every page's callback gets the same list, so models from all pages build up here in the
        // order their loads finish.
        boxModels.addAll(models)

        completion()
    }
}
