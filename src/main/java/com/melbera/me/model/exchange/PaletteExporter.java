package com.melbera.me.model.exchange;

import android.app.Activity;

import com.google.gson.Gson;
import com.melbera.me.model.PalettesIndex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the user's palettes to the file in the app's files dir that PalettesIndex.initialize
 * reads, so they are there without the database.
 */
public class PaletteExporter {
    private List<CustomPalette> palettes = new ArrayList<>();

    public void prepare(Activity activity, List<ExchangePalette> exchangePalettes) {
        palettes = new ArrayList<>();

        for (ExchangePalette palette : exchangePalettes) {
            palettes.add(palette.toCustomPalette());
        }
    }

    public List<CustomPalette> export(Activity activity) throws PaletteExportException {
        File file = new File(activity.getFilesDir(), PalettesIndex.CUSTOM_PALETTES_FILE);

        try (Writer writer = new FileWriter(file)) {
            new Gson().toJson(palettes, writer);
        } catch (IOException e) {
            throw new PaletteExportException(e);
        }

        return palettes;
    }
}
