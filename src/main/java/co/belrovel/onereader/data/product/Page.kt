package co.belrovel.onereader.data.product

/** A page of an issue; [ratio] is its width / height. */
data class Page(
    val number: Int,
    val ratio: Float,
)
