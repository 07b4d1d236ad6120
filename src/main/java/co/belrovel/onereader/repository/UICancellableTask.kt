package co.belrovel.onereader.repository

import co.belrovel.onereader.utils.runOnUiThread

/** Hands a result or a failure, from whatever thread it comes on, to [listener] on the UI thread. */
class UICancellableTask<T>(
    private val listener: BaseListener<T>,
) : BaseListener<T> {
    override fun onSuccessListener(result: T) = runOnUiThread { listener.onSuccessListener(result) }

    override fun onFailure(throwable: Throwable) = runOnUiThread { listener.onFailure(throwable) }
}
