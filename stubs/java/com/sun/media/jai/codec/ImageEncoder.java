/*
 * Stands in for Java Advanced Imaging's ImageEncoder: encodes an image to its output stream.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

public interface ImageEncoder {

    void encode(RenderedImage image) throws IOException;

    OutputStream getOutputStream();
}
