/*
 * Stands in for Java Advanced Imaging, whose jars can't be had: the default instance and its tile
 * cache, the only members the readers call.
 */
package javax.media.jai;

public class JAI {

    private static final JAI defaultInstance = new JAI();

    private final TileCache tileCache = new TileCache();

    public static JAI getDefaultInstance() {
        return defaultInstance;
    }

    public TileCache getTileCache() {
        return tileCache;
    }
}
