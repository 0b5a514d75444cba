/*
 * Builds the active palette's page once per view. The full name goes in a text view, and each
 * swatch becomes a plain coloured View added to a grid. Tapping a cell opens SwatchActivity with
 * that swatch and a fade-in transition.
 */
package com.melbera.me.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.R;
import com.melbera.me.activities.SwatchActivity;
import com.melbera.me.model.Palette;

/**
 * Shows the active palette: its full name and its swatches in a grid. A tapped swatch opens
 * SwatchActivity.
 */
public class PaletteFragment extends Fragment {
    public PaletteFragment() {
        super(R.layout.palette_fragment);
    }

    public static PaletteFragment newInstance() {
        return new PaletteFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Read once here, so a palette chosen later shows only after the view is created again.
        Palette palette = ((MyPaletteApp) requireActivity().getApplication()).getActivePalette();
        GridLayout grid = view.findViewById(R.id.palette_swatches);
        int size = getResources().getDimensionPixelSize(R.dimen.palette_swatch_size);

        ((TextView) view.findViewById(R.id.palette_full_name)).setText(palette.getFullName());

        for (Palette.Swatch swatch : palette.getSwatches()) {
            View cell = new View(requireContext());

            cell.setBackgroundColor(swatch.getColor());
            // A swatch with an empty label is described to accessibility services by its hex
            // instead.
            cell.setContentDescription(swatch.getLabel().isEmpty() ? swatch.getHex() : swatch.getLabel());
            cell.setOnClickListener(v -> SwatchActivity.start(
                    getActivity(),
                    swatch,
                    SwatchActivity.TransitionType.FADE_IN,
                    true));
            // Each cell is a square of palette_swatch_size pixels, and the grid places cells in
            // the order getSwatches() returns them.
            grid.addView(cell, size, size);
        }
    }
}
