/*
 * Shows the holder's loading bar when loading is true; otherwise it takes the bar out of layout
 * with GONE.
 */
package co.belrovel.onereader.feature.reader.view.viewholder

import android.view.View

internal class SetLoadingTask(
    private val loading: Boolean,
    private val holder: PageViewHolder,
) : () -> Unit {
    override fun invoke() {
        holder.binding.loading.visibility = if (loading) View.VISIBLE else View.GONE
    }
}
