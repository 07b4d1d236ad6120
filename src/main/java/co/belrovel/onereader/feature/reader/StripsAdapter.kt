/*
 * Gives each strip, a list of pages, one PageViewHolder inflated from page_view_holder. Every
 * holder gets the two click callbacks and the repository, and binding hands it the strip at that
 * position. Attaching a holder to the window and detaching it are passed on as the strip appearing
 * and disappearing.
 */
package co.belrovel.onereader.feature.reader

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.belrovel.onereader.R
import co.belrovel.onereader.data.product.Box
import co.belrovel.onereader.data.product.Page
import co.belrovel.onereader.feature.reader.view.viewholder.PageViewHolder
import co.belrovel.onereader.repository.AssetsRepository

class StripsAdapter(
    private val strips: List<List<Page>>,
    private val assetsRepository: AssetsRepository,
    private val onViewClickListener: () -> Unit,
    private val onEnrichmentClicked: (Box) -> Unit,
) : RecyclerView.Adapter<PageViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.page_view_holder, parent, false)
        return PageViewHolder(view, onViewClickListener, onEnrichmentClicked, true, assetsRepository)
    }

    /**
     * The position indexes strips directly, so it must be below getItemCount.
     */
    override fun onBindViewHolder(holder: PageViewHolder, position: Int) = holder.bind(strips[position])

    override fun getItemCount() = strips.size

    override fun onViewAttachedToWindow(holder: PageViewHolder) = holder.onPageAppeared()

    override fun onViewDetachedFromWindow(holder: PageViewHolder) = holder.onPageDisappeared()
}
