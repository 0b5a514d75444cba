package com.melbera.me.utils.favorites_utils

import com.google.gson.Gson
import com.melbera.me.MyPaletteApp
import com.melbera.me.model.FavoritePaletteModel
import java.io.File

/**
 * Favourite palettes as JSON files in the app's files dir, one per name
 * ("<season name> - Favorite Colors").
 */
object FavoriteFileUtils {
    fun getFileFromDir(name: String): File = File(MyPaletteApp.applicationContext.filesDir, name)

    fun getFavoritePaletteJson(name: String): FavoritePaletteModel =
        Gson().fromJson(getFileFromDir(name).readText(), FavoritePaletteModel::class.java)

    fun saveFavoritePaletteInJson(model: FavoritePaletteModel, name: String) =
        getFileFromDir(name).writeText(Gson().toJson(model))

    /**
     * The whole file is written again, so this is the same as saving.
     */
    fun updateFavoritePaletteInJson(model: FavoritePaletteModel, name: String) =
        saveFavoritePaletteInJson(model, name)

    fun createFavPaletteModel(colors: MutableList<String>, name: String) = FavoritePaletteModel(name, colors)
}
