/*
 * Stores one page's low-resolution bitmap in that page's slot of a shared array, then calls the
 * shared loader so it can count this page as done.
 */
package co.belrovel.onereader.feature.reader.view.viewholder

import android.graphics.Bitmap
import co.belrovel.onereader.data.product.Page
import co.belrovel.onereader.feature.reader.model.PageModel
import co.belrovel.onereader.repository.BaseListener

internal class LdBitmapListener(
    private val models: Array<PageModel?>,
    private val index: Int,
    private val page: Page,
    private val loader: () -> List<PageModel>?,
) : BaseListener<Bitmap> {
    override fun onFailure(throwable: Throwable) {
        super.onFailure(throwable)
        throwable.printStackTrace()
        // The loader is called on failure too, so the count can still reach the page total; the
        // slot stays null and is later filtered out.
        this.loader()
    }

    override fun onSuccessListener(bitmap: Bitmap) {
        super.onSuccessListener(bitmap)
        // Writing by index keeps the pages in page order whatever order the loads finish in.
        models[index] =
            PageModel(
                page.number,
                page.ratio,
                bitmap.width,
                bitmap.height,
                0,
                bitmap,
            )
        this.loader()
    }
}
