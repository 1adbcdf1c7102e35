/*
 * Stands in for Java Advanced Imaging's TiledImage: an in-memory image holding the pixels of its
 * source, as one tile. With shared buffers it takes a BufferedImage source's raster itself;
 * otherwise it holds a copy.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

public class TiledImage extends BufferedImage {

    public TiledImage(RenderedImage source, boolean areBuffersShared) {
        super(source.getColorModel(),
                areBuffersShared && source instanceof BufferedImage ? ((BufferedImage) source).getRaster()
                        : source.copyData(null),
                source.getColorModel().isAlphaPremultiplied(), null);
    }
}
