package com.melbera.me.model

/**
 * A season's favourite colours as kept in its JSON file: the file's name as title and the liked
 * colours as "#RRGGBB".
 */
data class FavoritePaletteModel(val title: String, val colors: MutableList<String>)
