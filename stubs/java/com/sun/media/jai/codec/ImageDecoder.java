/*
 * Stands in for Java Advanced Imaging's ImageDecoder: it decodes the first image of the stream with
 * javax.imageio's reader for the format it was made for.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class ImageDecoder {

    private final String formatName;

    private final InputStream input;

    ImageDecoder(String formatName, InputStream input) {
        this.formatName = formatName;
        this.input = input;
    }

    public RenderedImage decodeAsRenderedImage() throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName(formatName).next();
        reader.setInput(ImageIO.createImageInputStream(input));
        return reader.read(0);
    }
}
