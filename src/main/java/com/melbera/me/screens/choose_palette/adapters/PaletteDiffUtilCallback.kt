/*
 * Compares two palette-item lists for DiffUtil: rows match by palette resource name and stay
 * unchanged only when swatches, name, description and lock state agree.
 */
package com.melbera.me.screens.choose_palette.adapters

import androidx.recyclerview.widget.DiffUtil
import com.melbera.me.screens.choose_palette.model.PaletteItem

class PaletteDiffUtilCallback(private var oldData: List<PaletteItem>, private var newData: List<PaletteItem>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldData.size;
    }

    override fun getNewListSize(): Int {
        return newData.size;
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Header and footer rows carry a null palette, so null == null makes any two of them match
        // each other.
        return oldData[oldItemPosition].palette?.resourceName == newData[newItemPosition].palette?.resourceName;
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // The onClick lambdas are not compared, so a change to a callback alone is not reported as
        // a change.
        return oldData[oldItemPosition].palette?.swatches == newData[newItemPosition].palette?.swatches
                && oldData[oldItemPosition].palette?.name == newData[newItemPosition].palette?.name
                && oldData[oldItemPosition].paletteDescription == newData[newItemPosition].paletteDescription
                && oldData[oldItemPosition].isLocked == newData[newItemPosition].isLocked
    }

}
