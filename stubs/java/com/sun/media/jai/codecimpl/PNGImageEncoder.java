/*
 * Stands in for Java Advanced Imaging's PNG encoder: it writes the image with javax.imageio's PNG
 * writer, which takes the colour type from the image. An image whose colour type isn't the one the
 * parameters ask for is refused.
 */
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.PNGEncodeParam;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class PNGImageEncoder implements ImageEncoder {

    private final OutputStream output;

    private final PNGEncodeParam param;

    public PNGImageEncoder(OutputStream output, PNGEncodeParam param) {
        this.output = output;
        this.param = param;
    }

    public void encode(RenderedImage image) throws IOException {
        if (PNGEncodeParam.getDefaultEncodeParam(image).getClass() != param.getClass()) {
            throw new IOException("The image's colour type doesn't match " + param.getClass().getSimpleName());
        }
        ImageIO.write(image, "png", output);
    }

    public OutputStream getOutputStream() {
        return output;
    }
}
