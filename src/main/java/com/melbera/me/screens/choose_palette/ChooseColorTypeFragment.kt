/*
 * Inflates one TextView from item_color_type into the color_types container for each type: the
 * seasons in index order, then the custom palettes entry. Tapping an item passes its id and shown
 * name to the palette chooser as navigation arguments.
 */
package com.melbera.me.screens.choose_palette

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.melbera.me.R
import com.melbera.me.model.PalettesIndex

/**
 * The navigation's start: lists the seasons of the palette index and the custom palettes, and
 * opens the palettes of the type tapped.
 */
class ChooseColorTypeFragment : Fragment(R.layout.choose_color_type_fragment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // nameStringId is a string resource name that is resolved at runtime. getIdentifier
        // returns 0 when no such string exists, and getString then throws.
        val types = PalettesIndex.seasons.map {
            it.id to getString(resources.getIdentifier(it.nameStringId, "string", requireContext().packageName))
        } + (PalettesIndex.CUSTOM_PALETTES_TYPE to getString(R.string.season_custom_palettes_type))
        val container = view.findViewById<LinearLayout>(R.id.color_types)
        types.forEach { (seasonId, seasonName) ->
            val item = layoutInflater.inflate(R.layout.item_color_type, container, false) as TextView
            item.text = seasonName
            item.setOnClickListener {
                // For the custom entry, seasonId is PalettesIndex.CUSTOM_PALETTES_TYPE.
                findNavController().navigate(
                    R.id.action_chooseColorTypeFragment_to_choosePaletteFragment,
                    ChoosePaletteFragmentArgs(seasonId, seasonName).toBundle()
                )
            }
            // The item was inflated with attachToRoot false so that it takes its layout params
            // from the container; it is added here.
            container.addView(item)
        }
    }
}
