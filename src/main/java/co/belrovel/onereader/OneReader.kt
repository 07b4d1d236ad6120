package co.belrovel.onereader

import android.util.Size

object OneReader {
    /** The screen's size in pixels, set by the reader's Activity. */
    @Volatile
    var screenSize: Size? = null
}
