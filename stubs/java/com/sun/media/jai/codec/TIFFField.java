/*
 * Stands in for Java Advanced Imaging's TIFFField: it hands on to javax.imageio's TIFF field.
 */
package com.sun.media.jai.codec;

public class TIFFField {

    private final javax.imageio.plugins.tiff.TIFFField field;

    TIFFField(javax.imageio.plugins.tiff.TIFFField field) {
        this.field = field;
    }

    public double[] getAsDoubles() {
        return field.getAsDoubles();
    }

    public char[] getAsChars() {
        return field.getAsChars();
    }

    public String getAsString(int index) {
        return field.getAsString(index);
    }
}
