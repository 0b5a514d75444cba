package com.melbera.me.screens.memorizeGame.extensions

/**
 * Reads a missing value as false.
 */
fun Boolean?.falseIfNull() = this ?: false
