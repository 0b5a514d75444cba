package com.melbera.me.misc

/**
 * The state of data being loaded.
 */
sealed class Resource<out T> {
    object Loading : Resource<Nothing>()

    data class Success<T>(val data: T) : Resource<T>()

    data class Error(val throwable: Throwable? = null) : Resource<Nothing>()
}
