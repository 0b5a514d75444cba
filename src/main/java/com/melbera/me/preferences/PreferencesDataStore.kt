package com.melbera.me.preferences

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melbera.me.R

/**
 * The app's settings, kept in the same SharedPreferences file and under the same keys as the
 * activities use, so both see one active palette and one purchase flag.
 */
class PreferencesDataStore(context: Context) {
    private val preferences =
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)

    var activePaletteResourceName: String?
        get() = preferences.getString("activePaletteResource", null)
        set(value) = preferences.edit().putString("activePaletteResource", value).apply()

    var activeSeasonId: String?
        get() = preferences.getString("activeSeasonId", null)
        set(value) = preferences.edit().putString("activeSeasonId", value).apply()

    var activeSeasonName: String?
        get() = preferences.getString("activeSeasonName", null)
        set(value) = preferences.edit().putString("activeSeasonName", value).apply()

    var premiumScreenWasShown: Boolean
        get() = preferences.getBoolean("premiumScreenWasShown", false)
        set(value) = preferences.edit().putBoolean("premiumScreenWasShown", value).apply()

    val isPurchased: Boolean
        get() = preferences.getBoolean("productPurchased", false)

    /**
     * A purchase that is no longer confirmed takes the active palette with it, as the palette
     * screen does on exit.
     */
    fun setPurchased(purchased: Boolean) {
        if (!purchased && isPurchased) {
            activePaletteResourceName = null
        }
        preferences.edit().putBoolean("productPurchased", purchased).apply()
    }

    /**
     * Favourite palette names with the time of their last change.
     */
    fun getFavoritePalettesThatAreChanged(): HashMap<String, Long> =
        preferences.getString("favoritePalettesThatAreChanged", null)?.let {
            Gson().fromJson(it, object : TypeToken<HashMap<String, Long>>() {}.type)
        } ?: HashMap()

    fun saveFavoritePalettesThatAreChanged(palettes: HashMap<String, Long>) =
        preferences.edit().putString("favoritePalettesThatAreChanged", Gson().toJson(palettes)).apply()
}
