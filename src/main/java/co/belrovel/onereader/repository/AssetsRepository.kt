/*
 * Reads the bundled issue from assets. issue.json lists the strips as arrays of page number and
 * ratio, and each page has an LD image, a PDF and a box list. The three loaders wrap their work in
 * runCatching and report to just one of their two callbacks, so a failure arrives as a Throwable
 * instead of being thrown.
 */
package co.belrovel.onereader.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import co.belrovel.onereader.data.product.Box
import co.belrovel.onereader.data.product.Page
import org.json.JSONArray
import java.io.File
import java.io.IOException

/**
 * Reads the issue bundled in the app's assets (see README). Each call answers on the caller's
 * thread, so one strip's callbacks run one after another. A missing or unreadable file fails.
 */
class AssetsRepository(
    private val context: Context,
    private val folder: String = "issue",
) {
    fun getStrips(): List<List<Page>> {
        // Unlike the loaders, getStrips throws when the file is missing or when a page lacks its
        // number or ratio.
        val strips = JSONArray(readText("issue.json"))
        return List(strips.length()) { i ->
            val pages = strips.getJSONArray(i)
            List(pages.length()) { j ->
                val page = pages.getJSONObject(j)
                Page(page.getInt("number"), page.getDouble("ratio").toFloat())
            }
        }
    }

    fun getResourceLD(
        context: Context,
        pageNumber: Int,
        size: Size,
        listener: BaseListener<Bitmap>,
    ) {
        runCatching {
            // A null decode becomes an IOException so that it reaches onFailure. The image is then
            // scaled to exactly size, whatever its own proportions.
            val bitmap =
                context.assets.open("$folder/ld/$pageNumber.png").use { BitmapFactory.decodeStream(it) }
                    ?: throw IOException("unreadable image for page $pageNumber")
            Bitmap.createScaledBitmap(bitmap, size.width, size.height, true)
        }.fold(listener::onSuccessListener, listener::onFailure)
    }

    fun loadInCachePDF(
        pageNumber: Int,
        onSuccess: (File) -> Unit,
        onFailure: (Throwable) -> Unit,
    ) {
        runCatching {
            // Each call copies the page's PDF out of assets into the cache, replacing any earlier
            // copy, so PdfRenderer gets a real file to open.
            val file = File(File(context.cacheDir, "$folder/pdf").apply { mkdirs() }, "$pageNumber.pdf")
            context.assets.open("$folder/pdf/$pageNumber.pdf").use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file
        }.fold(onSuccess, onFailure)
    }

    fun getBoxes(
        pageNumber: Int,
        onSuccess: (List<Box>, Int) -> Unit,
        onFailure: (Throwable) -> Unit,
    ) {
        runCatching {
            // A box missing x, y, width, height or link fails the whole page. pageNumber is handed
            // back beside the list.
            val boxes = JSONArray(readText("boxes/$pageNumber.json"))
            List(boxes.length()) { i ->
                val box = boxes.getJSONObject(i)
                val (x, y, width, height) = listOf("x", "y", "width", "height").map { box.getDouble(it).toFloat() }
                Box(x, y, width, height, box.getString("link"))
            }
        }.fold({ onSuccess(it, pageNumber) }, onFailure)
    }

    private fun readText(name: String) = context.assets.open("$folder/$name").bufferedReader().use { it.readText() }
}
