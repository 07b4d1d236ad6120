/*
 * Starts the reader: stores the display size in OneReader, builds a horizontal RecyclerView of the
 * bundled issue's strips, and makes it move one strip at a time. A tap that misses every box
 * toggles the action bar. A tap on a box opens that box's link with ACTION_VIEW.
 */
package co.belrovel.onereader.feature.reader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Size
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import co.belrovel.onereader.OneReader
import co.belrovel.onereader.repository.AssetsRepository

/** The reader's launcher: the bundled issue's strips, in a horizontal list. */
class ReaderActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val metrics = resources.displayMetrics
        // Set before the list is built; widthPixels and heightPixels follow the current
        // orientation.
        OneReader.screenSize = Size(metrics.widthPixels, metrics.heightPixels)

        val repository = AssetsRepository(applicationContext)
        val strips =
            RecyclerView(this).apply {
                layoutManager = LinearLayoutManager(this@ReaderActivity, LinearLayoutManager.HORIZONTAL, false)
                adapter =
                    StripsAdapter(
                        repository.getStrips(),
                        repository,
                        onViewClickListener = { actionBar?.run { if (isShowing) hide() else show() } },
                        onEnrichmentClicked = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.link))) },
                    )
            }
        // Makes each drag or fling settle with a single strip snapped in place.
        PagerSnapHelper().attachToRecyclerView(strips)
        setContentView(strips)
    }
}
