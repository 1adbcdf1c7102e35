/*
 * Stands in for Java Advanced Imaging's NullOpImage: it passes its source's pixels on unchanged.
 * The cache, compute type and configuration are hints that the in-memory replacement doesn't need.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.util.Map;

public class NullOpImage extends TiledImage {

    public static final int OP_IO_BOUND = 2;

    public NullOpImage(RenderedImage source, TileCache cache, int computeType, Map configuration) {
        super(source, true);
    }
}
