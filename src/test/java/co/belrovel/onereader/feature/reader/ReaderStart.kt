/*
 * Runs the real launcher Activity under Robolectric with native graphics, so drawing yields real
 * pixels, and gives background work and posted results thirty rounds to finish. It then prints the
 * strip count and the first strip's models, and writes the whole window, drawn into a bitmap, as a
 * PNG under target.
 */
package co.belrovel.onereader.feature.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.belrovel.onereader.feature.reader.view.viewholder.PageViewHolder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The reader's start: opens the launcher Activity, lets the loading finish and saves the screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(ReaderActivity::class.java).setup().get()
        val strips = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        val view = (strips.findViewHolderForAdapterPosition(0) as PageViewHolder).binding.pageImage
        // Each round sleeps to give background threads time, since looper idling does not run
        // them, and then advances the main looper by 100 ms.
        repeat(30) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        println("${strips.adapter!!.itemCount} strips; the first: ${view.pageModels}, ${view.pdfPageModels}, ${view.boxModels}")
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // Resolved to an absolute path so that the printed location is complete.
        val file = File("target/reader-screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }
}
