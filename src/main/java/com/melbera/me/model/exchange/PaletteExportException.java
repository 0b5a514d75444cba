package com.melbera.me.model.exchange;

/**
 * The custom palettes could not be written to the app's files.
 */
public class PaletteExportException extends Exception {
    public PaletteExportException(Throwable cause) {
        super(cause);
    }
}
