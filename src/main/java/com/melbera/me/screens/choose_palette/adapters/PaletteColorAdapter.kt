/*
 * Fills a grid of swatch cells from color ints by tinting each cell's background. It shows the
 * outline view (stoke) only when the color, converted to Lab through Palette.Swatch, lies within
 * distance 5 of white.
 */
package com.melbera.me.screens.choose_palette.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.melbera.me.color_names.LabColor
import com.melbera.me.databinding.ItemPaletteColorBinding
import com.melbera.me.model.Palette
import kotlin.math.sqrt

class PaletteColorAdapter(private val data: List<Int> = emptyList()) :
    RecyclerView.Adapter<PaletteColorAdapter.ColorViewHolder>() {

    inner class ColorViewHolder(val binding: ItemPaletteColorBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ColorViewHolder(
            ItemPaletteColorBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        with(holder.binding) {
            color.background.setTint(data[position])
            val swatch = Palette.Swatch(data[position])

            // Both branches set visibility so a recycled cell never keeps the outline of an
            // earlier color.
            if (isNearWhite(swatch.lab.toList())) {
                stoke.visibility = View.VISIBLE
            } else {
                stoke.visibility = View.GONE
            }
        }
    }

    // True when the given Lab color lies close to white
    private fun isNearWhite(colorLab: List<Double>): Boolean {
        // White's Lab value is recomputed on every call and comes out near L 100, a 0, b 0.
        val lab = DoubleArray(3).apply {
            ColorUtils.colorToLAB(Color.WHITE, this)
        }
        val white = LabColor(lab)
        val deltaL = white.l - colorLab[0]
        val deltaA = white.a - colorLab[1]
        val deltaB = white.b - colorLab[2]
        // Plain Euclidean distance in Lab: L 97, a 0, b 0 is about 3 away and gets the outline,
        // while L 94 is about 6 away and does not.
        val distance = sqrt(deltaL * deltaL + deltaA * deltaA + deltaB * deltaB)
        return distance < 5.0
    }

    override fun getItemCount(): Int = data.size
}
