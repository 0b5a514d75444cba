package com.melbera.me.screens.colormatch.colormatch_picture

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.melbera.me.activities.ColormatchActivity
import com.melbera.me.model.Palette

/**
 * Lets the user pick a picture, then opens the colour match on it for a swatch: ColormatchActivity
 * gets the swatch as its extra and the picture's Uri as its data. Must be constructed before the
 * fragment is created (e.g. in onAttach), since it registers for the picker's result.
 */
class PictureColormatchActivityLauncher(private var ownerFragment: Fragment) {
    private var swatch: Palette.Swatch? = null

    private val pickPicture = ownerFragment.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // A cancelled pick gives no Uri and opens nothing.
        val picked = swatch
        if (uri != null && picked != null) {
            ownerFragment.startActivity(
                Intent(ownerFragment.requireContext(), ColormatchActivity::class.java)
                    .setData(uri)
                    .putExtra(Palette.Swatch::class.java.name, Palette.SwatchSerializer.serialize(picked))
            )
        }
    }

    fun setOwnerFragment(fragment: Fragment) {
        ownerFragment = fragment
    }

    fun startActivity(swatch: Palette.Swatch) {
        this.swatch = swatch
        pickPicture.launch("image/*")
    }
}
