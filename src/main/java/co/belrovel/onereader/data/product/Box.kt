package co.belrovel.onereader.data.product

/** An enrichment box: its place on its page, as fractions of the page, and the link it opens. */
data class Box(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val link: String,
)
