/*
 * Stands in for Java Advanced Imaging's PNGEncodeParam: the PNG colour type to write, gray, palette
 * or RGB.
 */
package com.sun.media.jai.codec;

import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;

public abstract class PNGEncodeParam {

    public static class Gray extends PNGEncodeParam {
    }

    public static class Palette extends PNGEncodeParam {
    }

    public static class RGB extends PNGEncodeParam {
    }

    /** Returns the colour type that keeps the image as it is: palette, gray or RGB. */
    public static PNGEncodeParam getDefaultEncodeParam(RenderedImage image) {
        if (image.getColorModel() instanceof IndexColorModel) {
            return new Palette();
        }
        if (image.getColorModel().getNumColorComponents() == 1) {
            return new Gray();
        }
        return new RGB();
    }
}
