package co.belrovel.onereader.repository

import android.util.Log

/** Receives the result of a load; the default bodies log it. */
interface BaseListener<T> {
    fun onSuccessListener(result: T) {
        Log.d("BaseListener", "loaded $result")
    }

    fun onFailure(throwable: Throwable) {
        Log.e("BaseListener", "load failed", throwable)
    }
}
