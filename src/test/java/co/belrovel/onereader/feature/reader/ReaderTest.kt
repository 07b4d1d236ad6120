/*
 * Runs the real launcher Activity on the bundled issue under Robolectric and checks each strip
 * through PagesView's public state. A test scrolls to a strip, waits for the expected counts of LD
 * pages, PDF pages and boxes, then dispatches synthetic taps or pinches to the strip's view and
 * reads back started activities and the action bar.
 */
package co.belrovel.onereader.feature.reader

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.belrovel.onereader.OneReader
import co.belrovel.onereader.R
import co.belrovel.onereader.data.product.Page
import co.belrovel.onereader.feature.reader.view.viewholder.PageViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    private val activity = Robolectric.buildActivity(ReaderActivity::class.java).setup().get()
    private val strips = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun holder(position: Int): PageViewHolder {
        // The scroll takes effect on the next layout, so the looper is idled before the holder is
        // looked up.
        strips.scrollToPosition(position)
        idle()
        return strips.findViewHolderForAdapterPosition(position) as PageViewHolder
    }

    /** Waits until the strip shows [pages] LD and HD pages and [boxes] boxes, then lets the blink end. */
    private fun PageViewHolder.loaded(pages: Int, boxes: Int) =
        binding.pageImage.also { view ->
            for (i in 1..500) {
                // Real sleeps let background loads progress, and idle runs what they posted. After
                // 500 rounds the loop gives up and leaves the asserts to report what is missing.
                idle()
                if (listOf(view.pageModels.size, view.pdfPageModels.size, view.boxModels.size) == listOf(pages, pages, boxes)) break
                Thread.sleep(10)
            }
            idle(2000)
        }

    @Test
    fun stripShowsLdPagesSideBySideThenHdPagesAndBoxes() {
        val holder = holder(1)
        val view = holder.loaded(2, 2)
        assertEquals(View.GONE, holder.binding.loading.visibility)
        // LD pages are 500 high here, HD pages as high as the screen is long.
        val hd = maxOf(OneReader.screenSize!!.width, OneReader.screenSize!!.height)
        // The second LD page starts at 375, the first page's width at 500 high, which is ratio
        // 0.75.
        assertEquals(listOf(2 to 0, 3 to 375), view.pageModels.map { it.number to it.startX })
        assertEquals(listOf(500, 500), view.pageModels.map { it.height })
        assertEquals(listOf(hd to 0, hd to (hd * 0.75f).toInt()), view.pdfPageModels.map { it.height to it.startX })
        assertEquals(listOf(2, 2), view.boxModels.map { it.pageNumber })
        assertEquals(ContextCompat.getColor(activity, R.color.or_box_color), view.boxModels[0].color)
    }

    @Test
    fun failedPagesAreLeftOutARebindDropsTheEarlierItemAndHdWaitsForTheViewSize() {
        val holder = holder(0)
        OneReader.screenSize = null
        holder.bind(listOf(Page(1, 0.75f)))
        // Binding again replaces page 1. Page 99 is expected to fail, and page 3 starting at 0
        // shows that a failed page leaves no gap.
        holder.bind(listOf(Page(99, 0.75f), Page(3, 0.75f), Page(2, 0.75f)))
        val view = holder.loaded(2, 2)
        assertEquals(listOf(3 to 0, 2 to 375), view.pageModels.map { it.number to it.startX })
        // With no screen size, HD pages take the view's.
        val hd = maxOf(view.width, view.height)
        assertEquals(listOf(3 to hd, 2 to hd), view.pdfPageModels.map { it.number to it.height })
        // Neither the cover box from the replaced bind nor any box of page 3 may appear.
        assertTrue(view.boxModels.all { it.pageNumber == 2 })
    }

    @Test
    fun tapOnABoxOpensItsLinkAndTapElsewhereTogglesTheActionBar() {
        val view = holder(0).loaded(1, 1)
        // The cover is fitted and centred; its box spans 70-90 % down.
        val height = 500 * minOf(view.width / 375f, view.height / 500f)
        val top = (view.height - height) / 2
        // 0.8 of the page height lies inside the box that spans 70 to 90 %.
        tap(view, top + height * 0.8f)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/issue/cover-story", opened.action to opened.dataString)

        // Taps at 30 % miss the box. The bar starts shown, so the first tap hides it and the
        // second shows it again.
        val shown = (1..2).map { tap(view, top + height * 0.3f).let { activity.actionBar!!.isShowing } }
        assertEquals(listOf(false, true), shown)
    }

    @Test
    fun pinchZoomStopsAtMaxZoomAndAStripLeavingTheScreenZoomsBack() {
        val view = holder(0).loaded(1, 1)
        val time = SystemClock.uptimeMillis()
        // One finger goes down, then a second 100 apart, and the span grows to 2000; the test
        // expects the zoom held at 5.
        view.dispatchTouchEvent(pinch(time, MotionEvent.ACTION_DOWN, 1, 100f))
        view.dispatchTouchEvent(pinch(time, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100f))
        for (span in 150..2000 step 50) view.dispatchTouchEvent(pinch(time, MotionEvent.ACTION_MOVE, 2, span.toFloat()))
        assertEquals(5f, view.zoom)

        // Taking strip 0 off screen is expected to bring its zoom back to 1 within a second of
        // looper time.
        strips.scrollToPosition(1)
        idle(1000)
        assertEquals(1f, view.zoom)
    }

    private fun tap(view: View, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.width / 2f, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, view.width / 2f, y, 0))
        // 500 ms passes the double-tap timeout, so the tap is confirmed and the next tap is not
        // read as a double tap.
        idle(500)
    }

    private fun pinch(downTime: Long, action: Int, pointers: Int, span: Float): MotionEvent {
        val properties = Array(pointers) { PointerProperties().apply { id = it } }
        // The pointers sit span apart around x 160 at y 200, and every event shares the gesture's
        // down time.
        val coords = Array(pointers) { PointerCoords().apply { x = 160f + (it - 0.5f) * span; y = 200f } }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }
}
