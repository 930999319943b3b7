package com.elvalia.segmentationuilib

/** A result that is loading, done with data, or failed with an error (read error only when isError). */
class SegmentationBitmapResult<T> private constructor(private val status: Status, val data: T?, private val throwable: Throwable?) {

    private enum class Status { LOADING, SUCCESS, ERROR }

    val isLoading get() = status == Status.LOADING
    val isSuccess get() = status == Status.SUCCESS
    val isError get() = status == Status.ERROR
    val error: Throwable get() = throwable!!

    companion object {
        fun <T> loading(data: T?) = SegmentationBitmapResult(Status.LOADING, data, null)
        fun <T> success(data: T) = SegmentationBitmapResult(Status.SUCCESS, data, null)
        fun <T> error(error: Throwable) = SegmentationBitmapResult<T>(Status.ERROR, null, error)
    }
}
