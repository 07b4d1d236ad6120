package co.belrovel.onereader.feature.reader.model

import android.graphics.Bitmap

/** A page image laid in a strip: it starts at [startX] and is [width] pixels wide. */
interface IPageModel {
    var startX: Int
    val width: Int
}

/** A page's LD image, or one rendered from its PDF (a [PagePdfModel]). */
data class PageModel(
    val number: Int,
    val ratio: Float,
    override val width: Int,
    val height: Int,
    override var startX: Int,
    val bitmap: Bitmap,
) : IPageModel

typealias PagePdfModel = PageModel
