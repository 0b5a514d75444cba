/*
 * Holds a database palette's fields. toCustomPalette keeps title and colours and uses _ts as the
 * CustomPalette's time, while archived is read only through isArchived.
 */
package com.melbera.me.model.exchange;

import java.util.ArrayList;
import java.util.List;

/**
 * A palette as stored in the database under users/<uid>/palettes.
 */
public class ExchangePalette {
    private String title = "";
    private List<String> colors = new ArrayList<>();
    private boolean archived;
    private long _ts;

    public boolean isArchived() {
        return archived;
    }

    public CustomPalette toCustomPalette() {
        return new CustomPalette(title, colors, _ts);
    }
}
