package com.melbera.me.model.exchange

/**
 * A user's palette as the app keeps it: title, hex colours and the time of its last change.
 */
data class CustomPalette(val title: String, val colors: List<String>, private val ts: Long = 0L) {
    fun get_ts(): Long = ts
}
