package com.melbera.me.screens.choose_palette.adapters

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melbera.me.R

/**
 * Leaves a small gap on every side of each colour cell in a palette row's grid.
 */
class PaletteColorItemDecorator : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val space = view.resources.getDimensionPixelSize(R.dimen.palette_color_spacing)
        outRect.set(space, space, space, space)
    }
}
