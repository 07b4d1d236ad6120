/*
 * Looks up the two child views of an inflated page_view_holder layout by id and keeps them; bind
 * throws if either id is absent, since requireViewById does.
 */
package co.belrovel.onereader.databinding

import android.view.View
import android.widget.ProgressBar
import co.belrovel.onereader.R
import co.belrovel.onereader.feature.reader.view.PagesView

/** The views of layout page_view_holder, as view binding makes it. */
class PageViewHolderBinding private constructor(
    val pageImage: PagesView,
    val loading: ProgressBar,
) {
    companion object {
        @JvmStatic
        fun bind(view: View) = PageViewHolderBinding(view.requireViewById<PagesView>(R.id.pageImage), view.requireViewById<ProgressBar>(R.id.loading))
    }
}
