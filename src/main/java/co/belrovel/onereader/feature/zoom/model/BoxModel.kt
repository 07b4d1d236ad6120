package co.belrovel.onereader.feature.zoom.model

import android.graphics.RectF
import co.belrovel.onereader.data.product.Box

/** A box ready to draw: [rectF] is its place on page [pageNumber], as fractions of the page. */
data class BoxModel(
    val box: Box,
    val rectF: RectF,
    val pageNumber: Int,
    val color: Int,
)
