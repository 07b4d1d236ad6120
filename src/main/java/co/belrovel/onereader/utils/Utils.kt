/*
 * Small helpers: a cached thread pool for background blocks, posting a block to the main looper,
 * and turning a box's origin and size into edge coordinates.
 */
package co.belrovel.onereader.utils

import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import co.belrovel.onereader.data.product.Box
import java.util.concurrent.Executors

private val backgroundExecutor = Executors.newCachedThreadPool()

fun Box.toRectF(): RectF = RectF(x, y, x + width, y + height)

fun runOnBGThread(block: () -> Unit) {
    backgroundExecutor.execute(block)
}

fun runOnUiThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
