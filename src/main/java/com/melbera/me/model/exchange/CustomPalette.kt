package com.melbera.me.model.exchange

/**
 * A user's palette as the app keeps it: title, hex colours and the time of its last change.
 */
data class CustomPalette(val title: String, val colors: List<String>, val ts: Long = 0L)
