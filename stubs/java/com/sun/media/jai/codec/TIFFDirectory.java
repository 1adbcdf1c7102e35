/*
 * Stands in for Java Advanced Imaging's TIFFDirectory: the fields of one image file directory, read
 * through javax.imageio's TIFF reader, GeoTIFF's tags included.
 */
package com.sun.media.jai.codec;

import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class TIFFDirectory {

    private final javax.imageio.plugins.tiff.TIFFDirectory directory;

    public TIFFDirectory(FileSeekableStream stream, int directoryIndex) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(stream);
        directory = javax.imageio.plugins.tiff.TIFFDirectory.createFromMetadata(reader.getImageMetadata(directoryIndex));
    }

    /** Returns the field with the given tag number, or null when the directory doesn't hold it. */
    public TIFFField getField(int tag) {
        javax.imageio.plugins.tiff.TIFFField field = directory.getTIFFField(tag);
        return field == null ? null : new TIFFField(field);
    }
}
