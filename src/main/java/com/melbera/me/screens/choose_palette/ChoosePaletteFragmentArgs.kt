/*
 * Carries two required non-null strings, seasonId and seasonName, and converts them to and from a
 * Bundle or a SavedStateHandle under those same keys. toBundle pairs with fromBundle, and
 * toSavedStateHandle pairs with fromSavedStateHandle, so a value written by one reads back equal
 * through the other. Both readers throw IllegalArgumentException when a key is absent or holds
 * null, so no instance is built from incomplete input.
 */
package com.melbera.me.screens.choose_palette

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class ChoosePaletteFragmentArgs(
    val seasonId: String,
    val seasonName: String,
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("seasonId", this.seasonId)
        result.putString("seasonName", this.seasonName)
        return result
    }

    /**
     * Writes the same two keys as toBundle, so fromSavedStateHandle can read them back.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("seasonId", this.seasonId)
        result.set("seasonName", this.seasonName)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ChoosePaletteFragmentArgs {
            bundle.classLoader = ChoosePaletteFragmentArgs::class.java.classLoader
            val __seasonId : String?
            if (bundle.containsKey("seasonId")) {
                __seasonId = bundle.getString("seasonId")
                if (__seasonId == null) {
                    throw IllegalArgumentException("Argument \"seasonId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"seasonId\" is missing and does not have an android:defaultValue")
            }
            val __seasonName : String?
            if (bundle.containsKey("seasonName")) {
                __seasonName = bundle.getString("seasonName")
                if (__seasonName == null) {
                    throw IllegalArgumentException("Argument \"seasonName\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"seasonName\" is missing and does not have an android:defaultValue")
            }
            // Both locals are smart-cast to String here, because every null path above has already
            // thrown.
            return ChoosePaletteFragmentArgs(__seasonId, __seasonName)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ChoosePaletteFragmentArgs {
            val __seasonId : String?
            if (savedStateHandle.contains("seasonId")) {
                __seasonId = savedStateHandle["seasonId"]
                if (__seasonId == null) {
                    throw IllegalArgumentException("Argument \"seasonId\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"seasonId\" is missing and does not have an android:defaultValue")
            }
            val __seasonName : String?
            if (savedStateHandle.contains("seasonName")) {
                __seasonName = savedStateHandle["seasonName"]
                if (__seasonName == null) {
                    throw IllegalArgumentException("Argument \"seasonName\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"seasonName\" is missing and does not have an android:defaultValue")
            }
            return ChoosePaletteFragmentArgs(__seasonId, __seasonName)
        }
    }
}
