/*
 * Stands in for Java Advanced Imaging's tile cache. The replacement images hold their pixels in
 * memory whole, so there are no tiles to cache and the capacity is a hint it doesn't need.
 */
package javax.media.jai;

public class TileCache {

    public void setMemoryCapacity(long memoryCapacity) {
    }
}
