/*
 * Stands in for Java Advanced Imaging's ImageCodec: it makes a decoder for a format name that
 * javax.imageio knows (tiff, bmp, jpeg, png, gif). The decode parameters are not used.
 */
package com.sun.media.jai.codec;

import java.io.InputStream;

public abstract class ImageCodec {

    public static ImageDecoder createImageDecoder(String name, InputStream src, Object param) {
        return new ImageDecoder(name, src);
    }
}
